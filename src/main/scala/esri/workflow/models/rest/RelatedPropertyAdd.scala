package esri.workflow.models.rest

import play.api.libs.json.{Json, OFormat}

/**
  * Properties to be added, in the form of feature service Geojson-like structures of attributes.
  *
  * @param tableName feature service table name
  * @param entries list of property entries
  */
case class RelatedPropertyAdd(tableName: String, entries: Seq[RelatedPropertyAddEntry])

/**
  * Companion object for RelatedPropertyAdd class
  * Provides apply() and format
  */
object RelatedPropertyAdd {
  /**
   * Both keys are required when reading; an empty entries array is accepted and gives an empty
   * Seq.
   */
  implicit val format: OFormat[RelatedPropertyAdd] = Json.format[RelatedPropertyAdd]
}
