package esri.workflow.models.rest

import play.api.libs.json.{Json, OFormat}

/**
  * Custom property edits for the Jobs related feature tables.
  *
  * @param adds Properties to be added, in the form of feature service Geojson-like structures of attributes.
  * @param deletes Properties to be deleted, in the form of feature service Geojson-like structures of attributes.
  * @param updates Properties to be updated, in the form of feature service Geojson-like structures of attributes.
  */
case class RelatedPropertyEdits(
  adds: Option[Seq[RelatedPropertyAdd]],
  deletes: Option[Seq[RelatedPropertyDelete]],
  updates: Option[Seq[RelatedPropertyUpdate]]
)

/**
  * Companion object for RelatedPropertyEdits class
  * Provides apply() and format
  */
object RelatedPropertyEdits {
  /**
   * All three lists are optional: a missing or null key reads as None and None is left out on
   * write, so {} reads as no edits.
   */
  implicit val format: OFormat[RelatedPropertyEdits] = Json.format[RelatedPropertyEdits]
}
