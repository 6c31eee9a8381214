package esri.workflow.models.rest

import java.time.ZonedDateTime

import esri.workflow.models.rest.diagram.TimeType
import esri.workflow.utils.DateHelpers
import play.api.libs.json._

/**
 * When a job template automation creates jobs. Which values count depends on timeType:
 * HourOfDay repeats every `hour` hours at `minutes`; NumberOfDays repeats every `dayOfMonth` days at
 * `hour`:`minutes`; DayOfWeek runs on `dayOfWeek` (1-7); DayOfMonth runs on `dayOfMonth` every `month`
 * months; MonthOfYear runs once a year on `dayOfMonth` of `month`.
 *
 * @param endDate        No runs after this time.
 * @param maxOccurrences No more runs than this.
 */
case class AutomationSchedule(timeType: TimeType,
                              month: Option[Int] = None,
                              dayOfMonth: Option[Int] = None,
                              dayOfWeek: Option[Int] = None,
                              hour: Option[Int] = None,
                              minutes: Option[Int] = None,
                              endDate: Option[ZonedDateTime] = None,
                              maxOccurrences: Option[Int] = None)

object AutomationSchedule {
  implicit val r: Reads[ZonedDateTime] = DateHelpers.dateReader
  implicit val w: Writes[ZonedDateTime] = DateHelpers.dateWriter

  implicit val format: Format[AutomationSchedule] = Json.format[AutomationSchedule]

  /**
   * Validates an automation schedule: the values its time type repeats on must be given, and every
   * given value must lie in its range (minutes 0-59, hour 0-23, month 1-12, day of month 1-31, day
   * of week 1-7).
   *
   * @return Either a message (left) or true (right) if validation is successful
   */
  def validate(schedule: AutomationSchedule): Either[String, Boolean] = {
    def outOfRange(value: Option[Int], min: Int, max: Int) = value.exists(v => v < min || v > max)

    val required: Seq[(String, Option[Int])] = schedule.timeType match {
      case TimeType.HourOfDay => Seq("hour" -> schedule.hour)
      case TimeType.NumberOfDays => Seq("dayOfMonth" -> schedule.dayOfMonth)
      case TimeType.DayOfWeek => Seq("dayOfWeek" -> schedule.dayOfWeek)
      case TimeType.DayOfMonth | TimeType.MonthOfYear => Seq("month" -> schedule.month, "dayOfMonth" -> schedule.dayOfMonth)
    }

    required.find(_._2.isEmpty) match {
      case Some((name, _)) =>
        Left(s"Automation schedule (${schedule.timeType}) is invalid. No $name specified.")
      case None if outOfRange(schedule.minutes, 0, 59) || outOfRange(schedule.hour, 0, 23) =>
        Left("Automation schedule time is invalid")
      case None if outOfRange(schedule.month, 1, 12) =>
        Left("Automation schedule (month) is invalid")
      case None if outOfRange(schedule.dayOfMonth, 1, 31) =>
        Left("Automation schedule (day of month) is invalid")
      case None if outOfRange(schedule.dayOfWeek, 1, 7) =>
        Left("Automation schedule (day of week) is invalid")
      case None =>
        Right(true)
    }
  }
}
