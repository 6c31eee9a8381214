package esri.workflow.models.rest

import java.time.ZonedDateTime

import play.api.libs.json.{Json, OFormat}

/**
  * A single Job's list of Extended properties
  *
  * @param id ID of the Job.
  * @param createdDate Job submission date and time.
  * @param properties List of Job's property name/value pairs
  */
case class JobRelatedPropertyEntry(id: String, createdDate: ZonedDateTime, properties: Seq[JobExtendedProperty[Any]])

/**
  * Companion object for JobRelatedPropertyEntry class
  * Provides apply() and formats
  */
object JobRelatedPropertyEntry {
  /**
   * The macro maps each field name to a JSON key and needs implicit formats for ZonedDateTime and
   * JobExtendedProperty[Any] in scope.
   */
  implicit val formats: OFormat[JobRelatedPropertyEntry] = Json.format[JobRelatedPropertyEntry]
}
