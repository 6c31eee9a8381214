package esri.workflow.models.rest

import play.api.libs.json.{Json, OFormat}

/**
  * Properties to be deleted, in the form of feature service Geojson-like structures of attributes.
  *
  * @param tableName feature service table name
  * @param ids list of Object IDs
  */
case class RelatedPropertyDelete(tableName: String, ids: Seq[String])

/**
  * Companion object for RelatedPropertyDelete class
  * Provides apply() and format
  */
object RelatedPropertyDelete {
  /**
   * Ids must be JSON strings; a numeric id fails the read rather than being converted.
   */
  implicit val format: OFormat[RelatedPropertyDelete] = Json.format[RelatedPropertyDelete]
}
