/*
 * Wraps a DetailedErrorDTO under an "error" key, with a macro-derived Play JSON writer.
 */
package esri.workflow.exceptions

import play.api.libs.json._

case class WorkflowJsonExceptionDTO(error: DetailedErrorDTO)

object WorkflowJsonExceptionDTO {
  implicit val writes = Json.writes[WorkflowJsonExceptionDTO]
}
