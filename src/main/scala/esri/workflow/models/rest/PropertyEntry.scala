package esri.workflow.models.rest

import play.api.libs.json.{Json, OFormat}

/**
  * Property name/values.
  *
  * @param propertyName name of the custom property.
  * @param value value of the custom property
  */
case class PropertyEntry(propertyName: String, value: Option[String])

/**
  * Companion object for PropertyEntry class
  * Provides apply() and format
  */
object PropertyEntry {
  /**
   * A missing or null value reads as None; renaming propertyName renames the JSON key.
   */
  implicit val format: OFormat[PropertyEntry] = Json.format[PropertyEntry]
}
