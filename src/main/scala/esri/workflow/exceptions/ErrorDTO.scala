/*
 * Builds a JSON error body with a message and a type, written by a macro-derived writer.
 */
package esri.workflow.exceptions

import play.api.libs.json.Json

case class ErrorDTO(message: String, `type`: String)

object ErrorDTO {
  implicit val writes = Json.writes[ErrorDTO]
}
