/*
 * One step's entry in a job-state notification, written to JSON by the macro-generated writer
 * below.
 */
package esri.workflow.actors

import esri.workflow.models.rest.AssignedType
import play.api.libs.json.{Json, Writes}

case class StepState(stepId: Option[String], stepName: Option[String], assignedTo: Option[String], assignedType: AssignedType, canSkip: Boolean, message: Option[Notification])

object StepState {
  implicit val writes: Writes[StepState] = Json.writes[StepState]
}
