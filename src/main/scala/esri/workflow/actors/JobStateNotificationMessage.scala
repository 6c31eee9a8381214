/*
 * Carries a job's status, progress, diagram and per-step states as a notification that can be
 * written as JSON.
 */
package esri.workflow.actors

import play.api.libs.json.{Json, Writes}

case class JobStateNotificationMessage(jobId: String,
                                       jobStatus: String,
                                       jobTemplateName: String,
                                       percentComplete: Double,
                                       diagramId: String,
                                       diagramVersion: Int,
                                       hasLocation: Boolean,
                                       stepStates: Seq[StepState]) extends NotificationMessage

object JobStateNotificationMessage {
  /**
   * The macro-derived writer emits one JSON field per constructor parameter, using the parameter's
   * name, so it needs an implicit Writes[StepState] in scope.
   */
  implicit val writes: Writes[JobStateNotificationMessage] = Json.writes[JobStateNotificationMessage]
}
