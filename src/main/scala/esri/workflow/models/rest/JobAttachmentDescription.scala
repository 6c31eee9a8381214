/*
 * Holds the description of a job attachment and its Play JSON format, with the optional
 * last-modified time written through a date writer from DateHelpers.
 */
package esri.workflow.models.rest

import java.time.ZonedDateTime

import esri.workflow.utils.DateHelpers
import play.api.libs.json.{Format, Json, Writes}

case class JobAttachmentDescription(
                            id: String,
                            alias: Option[String],
                            folder: Option[String],
                            url: Option[String],
                            lastModifiedBy: Option[String],
                            lastModified: Option[ZonedDateTime])

object JobAttachmentDescription {
  // Used by the derived format when writing lastModified
  implicit val epochWrites: Writes[ZonedDateTime] = DateHelpers.dateWriter
  /**
   * Json.format is a macro that picks up epochWrites for lastModified. Keep that implicit declared
   * above this line, since a later one may still be uninitialised when this runs. Fields that are
   * None are omitted from the JSON.
   */
  implicit val format: Format[JobAttachmentDescription] = Json.format[JobAttachmentDescription]
}
