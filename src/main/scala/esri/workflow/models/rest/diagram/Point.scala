/*
 * Holds an integer x and y pair that converts to and from JSON.
 */
package esri.workflow.models.rest.diagram

import play.api.libs.json.Json

case class Point(x: Int, y: Int)

object Point {
  implicit val formats = Json.format[Point]
}
