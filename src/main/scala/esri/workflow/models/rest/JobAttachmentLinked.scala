/*
 * Holds a linked attachment's url, alias and optional folder; the Play JSON format uses field
 * names as keys and treats a missing folder as None.
 */
package esri.workflow.models.rest

import play.api.libs.json.{Format, Json}

case class JobAttachmentLinked
(
  url: String,
  alias: String,
  folder: Option[String]
  )

object JobAttachmentLinked {
  implicit val format: Format[JobAttachmentLinked] = Json.format[JobAttachmentLinked]
}
