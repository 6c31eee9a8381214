package esri.workflow.actors

import java.time.ZonedDateTime

import play.api.libs.functional.syntax._
import play.api.libs.json._

object StepHeldNotificationMessage {
  /**
   * Reads and writes: None options are left out of the JSON and absent keys read back as None, so
   * messages lacking manual or dependency still parse.
   */
  implicit val format:Format[StepHeldNotificationMessage] = Json.format[StepHeldNotificationMessage]
}

/**
 * Notification that one or more workflow steps of a job are held.
 *
 * @param jobId The workflow job id.
 * @param stepIds The step id along with any parent ids that identify the step uniquely within
 *                the workflow.
 * @param scheduledRelease The time/date at which the hold should be released.
 * @param manual Whether the hold was requested manually.
 * @param dependency Whether the step is being held due to a dependency.
 */
case class StepHeldNotificationMessage(jobId:String,
                                       stepIds:Seq[String],
                                       scheduledRelease:Option[ZonedDateTime],
                                       manual:Option[Boolean]=None,
                                       dependency:Option[Boolean]=None) extends JobNotification
