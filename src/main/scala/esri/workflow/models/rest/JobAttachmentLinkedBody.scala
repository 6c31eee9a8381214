/*
 * Wraps linked job attachments in one JSON object.
 */
package esri.workflow.models.rest

import play.api.libs.json.Format
import play.api.libs.json.Json

case class JobAttachmentLinkedBody(attachments: Seq[JobAttachmentLinked])

object JobAttachmentLinkedBody {
  /**
   * The macro reads and writes an "attachments" array, using the implicit JobAttachmentLinked
   * format for each element.
   */
  implicit val format: Format[JobAttachmentLinkedBody] = Json.format[JobAttachmentLinkedBody]
}
