/*
 * Job notification naming a job's steps, read and written as JSON through a macro-derived Play
 * format.
 */
package esri.workflow.actors

import play.api.libs.json.{Format, Json}

object StepNotificationMessage {
  implicit val format: Format[StepNotificationMessage] = Json.format[StepNotificationMessage]
}
case class StepNotificationMessage(override val jobId: String, stepIds: Seq[String]) extends JobNotification
