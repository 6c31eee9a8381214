/*
 * Outgoing path from a step: target step id, optional expression and label, assignment, drawing
 * points, ports, notifications and colours, with a macro-derived JSON format.
 */
package esri.workflow.models.rest.diagram

import esri.workflow.models.rest.AssignedType
import esri.workflow.models.rest.AssignedType.Unassigned
import play.api.libs.json.Json

case class StepPath(nextStep: String,
                    expression: Option[String],
                    label: Option[String],
                    assignedTo: Option[String],
                    points: Seq[Point],
                    ports: Seq[String],
                    assignedType: AssignedType = Unassigned,
                    status: Option[String],
                    notifications: Seq[String],
                    lineColor: Option[String],
                    labelColor: Option[String],
                    isAssignedToCustomExpression: Option[Boolean] = None,
                    forceGroupAssignment: Option[Boolean] = None)

//json formatter
object StepPath {
  implicit val formats = Json.format[StepPath]
}
