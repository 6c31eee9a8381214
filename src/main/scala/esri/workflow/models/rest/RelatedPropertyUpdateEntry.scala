package esri.workflow.models.rest

import play.api.libs.json.{Json, OFormat}

/**
  * Related property update entry
  *
  * @param id feature Object ID
  * @param properties list of properties to be updated containing property name and its new value
  */
case class RelatedPropertyUpdateEntry(id: String, properties: Seq[PropertyEntry])

/**
  * Companion object for RelatedPropertyUpdateEntry class
  * Provides apply() and format
  */
object RelatedPropertyUpdateEntry {
  /**
   * The nested PropertyEntry format is found implicitly through its companion object, so it needs
   * no import here.
   */
  implicit val format: OFormat[RelatedPropertyUpdateEntry] = Json.format[RelatedPropertyUpdateEntry]
}
