/*
 * Wraps a job id as a JobNotification, with a play-json format derived from its single field.
 */
package esri.workflow.actors

import play.api.libs.json._

object JobNotificationMessage {
  import ai.x.play.json.Jsonx
  import ai.x.play.json.Encoders.encoder
  implicit val format: Format[JobNotificationMessage] = Jsonx.formatCaseClass[JobNotificationMessage]
}

case class JobNotificationMessage(jobId: String) extends JobNotification
