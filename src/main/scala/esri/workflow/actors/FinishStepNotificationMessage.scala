/*
 * Carries a job's finished step ids, its current steps and its status as a JobNotification.
 */
package esri.workflow.actors

import esri.workflow.models.rest.CurrentStep
import play.api.libs.json.{Format, Json}

case class FinishStepNotificationMessage(jobId: String, stepIds: Seq[String], currentSteps: Seq[CurrentStep], jobStatus: String) extends JobNotification

object FinishStepNotificationMessage {
  /**
   * Json.format needs implicit JSON Reads and Writes for CurrentStep in scope.
   */
  implicit val format: Format[FinishStepNotificationMessage] = Json.format[FinishStepNotificationMessage]
}
