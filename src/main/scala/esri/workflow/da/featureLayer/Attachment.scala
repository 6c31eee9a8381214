/*
 * Models one attachment record with an implicit Play JSON Format, so instances convert both to and
 * from JSON.
 */
package esri.workflow.da.featureLayer

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

object Attachment {
  implicit val format: Format[Attachment] = Jsonx.formatCaseClass[Attachment]
}

/**
 * parentGlobalId is the only optional field; the rest are required strings.
 */
case class Attachment(
                       globalId: String,
                       parentGlobalId: Option[String] = None,
                       contentType: String,
                       name: String,
                       uploadId: String
                       )
