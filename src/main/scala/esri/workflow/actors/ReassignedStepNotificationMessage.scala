/*
 * Carries the reassignment of one step, with an optional assignee and its AssignedType, as a
 * JobNotification.
 */
package esri.workflow.actors

import esri.workflow.models.rest.AssignedType
import play.api.libs.json.{Format, Json}

case class ReassignedStepNotificationMessage(jobId: String, stepId: String, assignedTo: Option[String], assignedType: AssignedType) extends JobNotification

object ReassignedStepNotificationMessage {
  /**
   * When assignedTo is None the field is left out on write, and a missing field reads back as
   * None.
   */
  implicit val format: Format[ReassignedStepNotificationMessage] = Json.format[ReassignedStepNotificationMessage]
}
