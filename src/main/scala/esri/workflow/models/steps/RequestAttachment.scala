/*
 * Holds an attachment request's optional folder and custom name, with a derived Play JSON format.
 */
package esri.workflow.models.steps

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class RequestAttachment(folder: Option[String], customName: Option[String])
object RequestAttachment {
  /**
   * Placing the implicit in the companion makes JSON reads and writes find it without imports.
   */
  implicit val format: Format[RequestAttachment] = Jsonx.formatCaseClass[RequestAttachment]
}
