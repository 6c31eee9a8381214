/*
 * Lists the geometry kinds a job location can take; the enumeratum entry names serve as the JSON
 * values.
 */
package esri.workflow.models.steps

sealed trait GeometryType extends enumeratum.EnumEntry

object GeometryType extends enumeratum.Enum[GeometryType] with enumeratum.PlayJsonEnum[GeometryType] {
  case object Multipoint extends GeometryType  // "Multipoint"
  case object Polyline extends GeometryType // "Polyline"
  case object Polygon extends GeometryType // "Polygon"

  val values = findValues
}
