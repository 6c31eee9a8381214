/*
 * Pairs an alias with an attachmentId; the Play JSON format needs both keys as strings when
 * reading.
 */
package esri.workflow.models.rest

import play.api.libs.json.{Format, Json}

case class JobAttachmentLinkedResult
(
  alias: String,
  attachmentId: String
  )

object JobAttachmentLinkedResult {
  implicit val format: Format[JobAttachmentLinkedResult] = Json.format[JobAttachmentLinkedResult]
}
