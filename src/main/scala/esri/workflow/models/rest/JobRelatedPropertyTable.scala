package esri.workflow.models.rest

import play.api.libs.json.{Json, OFormat}

/**
  * List of Extended properties for a Job.
  *
  * @param tableName Name of the table returned.
  * @param featureServiceProperties JobFeatureService properties.
  * @param entries List of Job's extended properties.
  */
case class JobRelatedPropertyTable(
  tableName: String,
  featureServiceProperties: Option[FeatureServiceProperties],
  entries: Seq[JobRelatedPropertyEntry]
)

/**
  * Companion object for JobRelatedPropertyTable class
  * Provides apply() and formats
  */
object JobRelatedPropertyTable {
  /**
   * A missing or null featureServiceProperties reads as None, and None is left out on write;
   * entries must be present, even if empty.
   */
  implicit val formats: OFormat[JobRelatedPropertyTable] = Json.format[JobRelatedPropertyTable]
}
