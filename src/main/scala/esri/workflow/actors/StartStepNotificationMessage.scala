/*
 * Notification to start steps of a job, with an optional auto-run flag, serialised through a Play
 * JSON format.
 */
package esri.workflow.actors

import play.api.libs.json.{Format, Json}

object StartStepNotificationMessage {
  implicit val format: Format[StartStepNotificationMessage] = Json.format[StartStepNotificationMessage]
}
/**
 * An absent autoRun key reads as None.
 */
case class StartStepNotificationMessage(override val jobId: String, stepIds: Seq[String], autoRun: Option[Boolean] = None) extends JobNotification
