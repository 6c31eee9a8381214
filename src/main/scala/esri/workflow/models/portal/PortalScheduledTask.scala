package esri.workflow.models.portal

import play.api.libs.functional.syntax._
import play.api.libs.json._

case class CronSchedule(
                         minute: String,
                         hour: String,
                         month: String,
                         dayOfMonth: String,
                         dayOfWeek: String
                       )

object CronSchedule {
  /**
   * All five fields are required strings, with JSON keys matching the field names. The
   * cronSchedule read below relies on this implicit.
   */
  implicit val formats = Json.format[CronSchedule]
}

/**
  * A task that runs at a recurring schedule.
  * @param `type` The kind of task.
  * @param cronSchedule Specifies the schedule frequency and trigger settings.
  * @param maxOccurrences Optionally specify a maximum number of times the task should run.
  * @param endDate Optionally specify the date the task should end repeating.
  * @param active A flag used to indicate if the task is enabled or disabled.
  */
case class PortalScheduledTask(
                                `type`: String,
                                cronSchedule: CronSchedule,
                                maxOccurrences: Option[Int] = None,
                                endDate: Option[Long] = None,
                                active: Boolean = true
                              )

object PortalScheduledTask {
  /**
   * The default of true for active is not applied when reading, so JSON without "active" fails to
   * parse. A missing or null maxOccurrences or endDate reads as None.
   */
  implicit val reads: Reads[PortalScheduledTask] = (
    (JsPath \ "type").read[String] and
      (JsPath \ "cronSchedule").read[CronSchedule] and
      (JsPath \ "maxOccurrences").readNullable[Int] and
      (JsPath \ "endDate").readNullable[Long] and
      (JsPath \ "active").read[Boolean]
    ) (PortalScheduledTask.apply _)

  implicit val formats = Json.format[PortalScheduledTask]
}
