/*
 * Wraps an ErrorDTO under an "error" key and derives its Play JSON writer.
 */
package esri.workflow.exceptions

import play.api.libs.json._

case class WorkflowExceptionDTO(error: ErrorDTO)

object WorkflowExceptionDTO {
  implicit val writes: OWrites[WorkflowExceptionDTO] = Json.writes[WorkflowExceptionDTO]
}
