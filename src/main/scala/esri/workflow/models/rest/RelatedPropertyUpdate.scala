package esri.workflow.models.rest

import play.api.libs.json.{Json, OFormat}

/**
  * Properties to be updated, in the form of feature service Geojson-like structures of attributes.
  *
  * @param tableName feature service table name
  * @param entries list of property entries
  */
case class RelatedPropertyUpdate(tableName: String, entries: Seq[RelatedPropertyUpdateEntry])

/**
  * Companion object for RelatedPropertyUpdate class
  * Provides apply() and format
  */
object RelatedPropertyUpdate {
  /**
   * Reading fails as a whole if any nested entry or property fails, so no partial update is
   * produced.
   */
  implicit val format: OFormat[RelatedPropertyUpdate] = Json.format[RelatedPropertyUpdate]
}
