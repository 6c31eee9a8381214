/*
 * Holds one attachment's metadata, read from JSON.
 */
package esri.workflow.models.da

import esri.workflow.utils.WorkflowCustomNaming
import play.api.libs.json.Json
import play.api.libs.json.Reads._

case class AttachmentInfo(
  globalId:String,
  contentType:String,
  attName:String,
  dataSize:Long,
  url:String
)

object AttachmentInfo {
  /**
   * Wraps the derived Reads in WorkflowCustomNaming.camelcase, whose key mapping decides which
   * JSON names fill these fields.
   */
  implicit val reads = WorkflowCustomNaming.camelcase[AttachmentInfo](Json.reads[AttachmentInfo])
}
