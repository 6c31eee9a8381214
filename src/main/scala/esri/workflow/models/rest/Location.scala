/*
 * Models an optional geometry string and its type for REST payloads, with a JSON format and a
 * check that a geometry never comes without its type.
 */
package esri.workflow.models.rest

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import esri.workflow.exceptions.InvalidArgumentException
import esri.workflow.models.steps.GeometryType
import play.api.libs.json.Format

case class Location(geometryType: Option[GeometryType], geometry: Option[String]) {
  /**
   * Throws if geometry is set but its type is not; otherwise returns the type or defaults to
   * Polygon, so Location(None, None) yields Polygon.
   */
  def getValidatedType : GeometryType = geometry match {
    case Some(_) if geometryType.isEmpty => throw InvalidArgumentException("Geometry type must also be defined when geometry is defined")
    case _ => geometryType.getOrElse(GeometryType.Polygon)
  }
}

object Location {
  implicit val format: Format[Location] = Jsonx.formatCaseClass[Location]
}
