/*
 * Defines the JSON models for a workflow schedule: a schedule kind, a time unit kind, and three
 * alternative payloads (duration, specific time, expression), each with a Play JSON format that
 * fills in case-class defaults for absent fields. Validation starts at Schedule.validate, which
 * rejects more than one populated payload and then dispatches on scheduleType to
 * TimeDuration.validate or SpecificTime.validate, or checks the expression text. Every validator
 * returns the first failing message as Left, or Right(true), and none keeps state.
 */
package esri.workflow.models.rest.diagram

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import enumeratum.{Enum, EnumEntry, PlayJsonEnum}
import org.apache.commons.lang3.StringUtils
import play.api.libs.json.Format

import scala.collection.immutable.IndexedSeq

// === Schedule manipulation components

sealed trait ScheduleType extends EnumEntry

object ScheduleType extends Enum[ScheduleType] with PlayJsonEnum[ScheduleType] {
  /**
   * Enumeratum resolves names against this sequence, so a new case object must also be added here
   * to be readable from JSON.
   */
  val values: IndexedSeq[ScheduleType] = IndexedSeq(Duration, SpecificTime, Expression)

  case object Duration extends ScheduleType

  case object SpecificTime extends ScheduleType

  case object Expression extends ScheduleType

}

sealed trait TimeType extends EnumEntry

object TimeType extends Enum[TimeType] with PlayJsonEnum[TimeType] {
  /**
   * As with ScheduleType, entries missing from this list cannot be parsed by name.
   */
  val values: IndexedSeq[TimeType] = IndexedSeq(HourOfDay, NumberOfDays, DayOfWeek, DayOfMonth, MonthOfYear)

  case object HourOfDay extends TimeType

  case object NumberOfDays extends TimeType

  case object DayOfWeek extends TimeType

  case object DayOfMonth extends TimeType

  case object MonthOfYear extends TimeType

}

/**
 * The four amounts are optional, but offset has no default, so JSON without it fails to parse.
 */
case class TimeDuration(months: Option[Int] = None, days: Option[Int] = None,
                        hours: Option[Int] = None, minutes: Option[Int] = None, offset: Int)

object TimeDuration {
  implicit val format: Format[TimeDuration] = Jsonx.formatCaseClassUseDefaults[TimeDuration]

  /**
   * Validates a schedule duration.
   *
   * @param duration schedule duration
   * @return Either a message (left) or true (right) if validation is successful
   */
  def validate(duration: TimeDuration): Either[String, Boolean] = {
    if (duration.months.isEmpty && duration.days.isEmpty &&
      duration.hours.isEmpty && duration.minutes.isEmpty) {
      return Left("Schedule time duration is invalid. No months, days, hours or minutes specified.")
    }

    // Absent amounts count as zero; for example months=1 and days=-1 sum to 0 and hit the "not
    // specified" message before the negative check runs.
    val timeValue = duration.months.getOrElse(0) + duration.days.getOrElse(0) +
      duration.hours.getOrElse(0) + duration.minutes.getOrElse(0)

    val hasNegativeValue = duration.months.exists(_ < 0) || duration.days.exists(_ < 0) ||
      duration.hours.exists(_ < 0) || duration.minutes.exists(_ < 0)

    // Checks run in this order, so only the first failure is reported.
    if (timeValue == 0) {
      Left("Schedule time duration is invalid. No months, days, hours or minutes specified.")
    } else if (hasNegativeValue) {
      Left("Schedule time duration is invalid. Months, days, hours and minutes must be positive numbers.")
    } else if (duration.offset < 0) {
      Left("Schedule time duration offset is invalid")
    } else {
      Right(true)
    }
  }
}

case class SpecificTime(`type`: TimeType, dayOfWeek: Option[Int] = None, dayOfMonth: Option[Int] = None,
                        month: Option[Int] = None, hour: Int, minutes: Int, offset: Int)

object SpecificTime {
  implicit val format: Format[SpecificTime] = Jsonx.formatCaseClassUseDefaults[SpecificTime]
  /**
   * Inclusive upper bound for SpecificTime.offset; valid offsets are 0 through 10.
   */
  val specificTimeMaxOffset = 10

  /**
   * Validates a specific time schedule
   *
   * @param specificTime specific time schedule
   * @return Either a message (left) or true (right) if validation is successful
   */
  def validate(specificTime: SpecificTime): Either[String, Boolean] = {
    // Each type-specific check applies only when `type` matches, and fields belonging to other
    // types are ignored; the .get calls are reached only after isEmpty is false.
    if (specificTime.`type` == TimeType.DayOfWeek && (specificTime.dayOfWeek.isEmpty ||
      specificTime.dayOfWeek.get < 0 || specificTime.dayOfWeek.get > 6)) {
      Left("Specific time schedule (day of week) is invalid")
    } else if (specificTime.`type` == TimeType.DayOfMonth && (specificTime.dayOfMonth.isEmpty ||
      specificTime.dayOfMonth.get < 1 || specificTime.dayOfMonth.get > 31)) {
      Left("Specific time schedule (day of month) is invalid")
    } else if (specificTime.`type` == TimeType.MonthOfYear && (specificTime.month.isEmpty ||
      specificTime.month.get < 1 || specificTime.month.get > 12)) {
      Left("Specific time schedule (month of year) is invalid")
    } else if (specificTime.hour < 0 || specificTime.hour > 23 ||
      specificTime.minutes < 0 || specificTime.minutes > 59) {
      Left("Specific time is invalid")
    } else if (specificTime.`type` == TimeType.HourOfDay &&
      specificTime.hour == 0 && specificTime.minutes == 0) {
      Left("Specific time schedule (hour of day) is invalid")
    } else if (specificTime.offset < 0 || specificTime.offset > SpecificTime.specificTimeMaxOffset) {
      Left("Specific time offset is invalid")
    } else {
      Right(true)
    }
  }
}

case class Schedule(scheduleType: ScheduleType, timeDuration: Option[TimeDuration] = None,
                    specificTime: Option[SpecificTime] = None, expression: Option[String] = None)

object Schedule {
  implicit val format: Format[Schedule] = Jsonx.formatCaseClassUseDefaults[Schedule]

  /**
   * Validates a schedule. Should be a valid a schedule with one of the supported schedule types
   *
   * @param schedule schedule object
   * @return Either a message (left) or true (right) if validation is successful
   */
  def validate(schedule: Schedule): Either[String, Boolean] = {
    // verify that only one of the schedule type options is populated - either a duration, specific time, or expression
    val numOptions = schedule.timeDuration.map(_ => 1).getOrElse(0) +
      schedule.specificTime.map(_ => 1).getOrElse(0) + schedule.expression.map(_ => 1).getOrElse(0)

    // Zero populated payloads passes this check; the matching case below then reports the missing
    // payload.
    if (numOptions > 1) {
      return Left("Schedule is invalid. Only one type of schedule (time duration, specific time or expression) can be defined.")
    }

    schedule.scheduleType match {
      // A populated payload of the wrong kind fails here; for example, Duration with only
      // specificTime set yields "Schedule time duration is invalid".
      case ScheduleType.Duration =>
        if (schedule.timeDuration.isEmpty) Left("Schedule time duration is invalid")
        else TimeDuration.validate(schedule.timeDuration.get)

      case ScheduleType.SpecificTime =>
        if (schedule.specificTime.isEmpty) Left("Specific time schedule is invalid")
        else SpecificTime.validate(schedule.specificTime.get)

      // Expression needs non-blank text, so "  " is rejected; any other type reaching this case
      // returns Right(true).
      case scheduleType =>
        // TODO: any additional validation on schedule expression required?
        if (scheduleType == ScheduleType.Expression &&
          (schedule.expression.isEmpty || StringUtils.isBlank(schedule.expression.get)))
          Left("Schedule expression is invalid")
        else Right(true)
    }
  }
}
