/*
 * Groups attachment metadata under one parent global id, read from JSON.
 */
package esri.workflow.models.da

import play.api.libs.json.{Json, Reads}
import play.api.libs.json.Reads._

case class DataStoreAttachment(
  parentGlobalId:String,
  attachmentInfos:Seq[AttachmentInfo]
)

object DataStoreAttachment {
  /**
   * The outer keys match the field names; nested entries parse with AttachmentInfo's
   * camelcase-wrapped Reads.
   */
  implicit val reads:Reads[DataStoreAttachment] = Json.reads[DataStoreAttachment]
}
