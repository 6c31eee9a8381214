package esri.workflow.models.rest.diagram

import java.time._
import java.time.temporal.{ChronoField, ChronoUnit, Temporal, TemporalAdjuster, TemporalAdjusters}
import java.util.Date

import esri.workflow.WorkflowConstants
import esri.workflow.exceptions.InvalidScheduleException
import esri.workflow.models.portal.{CronSchedule, PortalScheduledTask}
import esri.workflow.models.rest.AutomationSchedule
import play.api.Logger

import scala.util.{Random, Try}

/**
  * Provides utility functions to assist in determining the next date/time that a schedule will run at.
  *
  * @param random Used to get a random offset for the adjusted date/time
  * @param zoneId The timezone for the schedule
  */
class ScheduleAdjusterFactory @javax.inject.Inject() (random: Random, zoneId: ZoneId) {
  /**
    * Creates the TemporalAdjuster (ScheduleAdjuster) that will find the next date/time that the schedule should run
    */
  def getScheduleAdjuster(schedule: Schedule, parser: (String) => Any): TemporalAdjuster = {
    val adjuster: TemporalAdjuster = schedule.scheduleType match {
      case ScheduleType.Duration =>
        new ScheduleDurationAdjuster(
          schedule.timeDuration.getOrElse(throw InvalidScheduleException("Invalid schedule. No duration provided with type = Duration")),
          random,
          zoneId
        )
      case ScheduleType.SpecificTime =>
        new ScheduleSpecificTimeAdjuster(
          schedule.specificTime.getOrElse(throw InvalidScheduleException("Invalid schedule. No specific time provided with type = SpecificTime")),
          random,
          zoneId
        )
      case ScheduleType.Expression =>
        val expression = schedule.expression.getOrElse(throw InvalidScheduleException("Invalid schedule. No expression provided with type = Expression"))
        // Any non-fatal parser failure becomes InvalidScheduleException, and the original cause is
        // dropped.
        val parsed = Try(parser(expression)).getOrElse(throw InvalidScheduleException("Invalid schedule. Expression provided with type = Expression is not valid"))
        new ScheduleExpressionAdjuster(
          parsed,
          random,
          zoneId
        )
    }
    adjuster
  }

  /**
    * Creates an AutomationScheduleAdjuster that converts between AutomationSchedule and PortalScheduledTask objects
    */
  def getAutomationScheduleAdjuster(): AutomationScheduleAdjuster = new AutomationScheduleAdjuster
}

/**
  * The base TemporalAdjuster
  *
  * @param random Used to get a random offset for the adjusted date/time
  * @param zoneId The timezone for the schedule
  */
private[diagram] abstract class BaseScheduleAdjuster(random: Random, protected val zoneId: ZoneId) {
  /**
    * Gets a random offset within the number of minutes that is provided; no offset when it is not positive
    */
  protected def getOffset(offset: Int): Int =
    // Gives a value in [-offset, offset - 1]; offset 15 yields -15 to 14 minutes. The positive
    // check keeps the bound passed to nextInt above zero, which it requires.
    if (offset > 0) random.nextInt(offset * 2) - offset else 0
}

/**
  * A TemporalAdjuster that adds a duration to the date/time
  *
  * @param random Used to get a random offset for the adjusted date/time
  * @param zoneId The timezone for the schedule
  */
private[diagram] class ScheduleDurationAdjuster(duration: TimeDuration, random: Random, zoneId: ZoneId) extends BaseScheduleAdjuster(random, zoneId) with TemporalAdjuster {
  override def adjustInto(temporal: Temporal): Temporal = {
    // Use Java 8's time API to easily adjust the date by the duration
    var date: Temporal = temporal
    // Months go first and the smaller units follow, and the order changes results: Jan 30 plus one
    // month and one day gives Feb 28 then Mar 1, while days first would give Jan 31 then Feb 28.
    date = duration.months.map(m => date.plus(m, ChronoUnit.MONTHS)).getOrElse(date)
    date = duration.days.map(d => date.plus(d, ChronoUnit.DAYS)).getOrElse(date)
    date = duration.hours.map(h => date.plus(h, ChronoUnit.HOURS)).getOrElse(date)
    date = duration.minutes.map(m => date.plus(m, ChronoUnit.MINUTES)).getOrElse(date)
    // The jitter goes on after the whole duration, so it shifts the final time rather than any
    // single unit.
    date = date.plus(getOffset(duration.offset), ChronoUnit.MINUTES)
    date
  }

  override def toString: String = s"ScheduleDurationAdjuster with duration $duration"
}

/**
  * A TemporalAdjuster that will adjust to a specific time on any one of the following
  *   - Hour of day
  *   - Day of the week
  *   - Day of the month
  *   - Month (and day) of the year
  *
  * @param random Used to get a random offset for the adjusted date/time
  * @param zoneId The timezone for the schedule
  */
private[diagram] class ScheduleSpecificTimeAdjuster(time: SpecificTime, random: Random, zoneId: ZoneId) extends BaseScheduleAdjuster(random, zoneId) with TemporalAdjuster {
  override def adjustInto(temporal: Temporal): Temporal = {
    val noOffset: Temporal = time.`type` match {
      case TimeType.HourOfDay =>
        // Just adjust the time and then advance to the next day if the date is in the past
        val adjusted = temporal.`with`(ChronoField.HOUR_OF_DAY, time.hour).`with`(ChronoField.MINUTE_OF_HOUR, time.minutes)
        // An equal time also counts as past, so the chosen time is never the input itself: at
        // 09:00 with hour 9 and minute 0 the result is 09:00 the next day.
        if (!(adjusted isAfter temporal))
          adjusted.plus(1, ChronoUnit.DAYS)
        else
          adjusted
      case TimeType.DayOfWeek =>
        // Adjust the time and the day of the week that it should be
        val dow = time.dayOfWeek.map(DayOfWeek.of).getOrElse(throw InvalidScheduleException("Invalid Schedule. No valid day of week provided with DayOfWeek specific time"))
        // nextOrSame can keep today; when today's time has already gone, the extra week moves it
        // to the same weekday next week.
        val adjusted = temporal
          .`with`(TemporalAdjusters.nextOrSame(dow))
          .`with`(ChronoField.HOUR_OF_DAY, time.hour)
          .`with`(ChronoField.MINUTE_OF_HOUR, time.minutes)
        if (!(adjusted isAfter temporal))
          adjusted.plus(1, ChronoUnit.WEEKS)
        else
          adjusted
      case TimeType.DayOfMonth =>
        // Adjust the time and day and bump to the next month if in the past
        val d = time.dayOfMonth.getOrElse(throw InvalidScheduleException("Invalid Schedule. No valid day provided with DayOfMonth specific time"))
        // Clamps the day to this month's length so a day of 31 in April becomes 30 instead of
        // failing.
        val adjustedDay: Long = temporal.range(ChronoField.DAY_OF_MONTH) match {
          case r if d > r.getMaximum =>
            r.getMaximum
          case _ =>
            d
        }
        val adjusted = temporal
          .`with`(ChronoField.DAY_OF_MONTH, adjustedDay)
          .`with`(ChronoField.HOUR_OF_DAY, time.hour)
          .`with`(ChronoField.MINUTE_OF_HOUR, time.minutes)
        if (!(adjusted isAfter temporal)) {
          // The day is clamped again for the next month, so 30 April moves to 31 May.
          val next = adjusted.`with`(ChronoField.DAY_OF_MONTH, 1).plus(1, ChronoUnit.MONTHS)
          next.`with`(ChronoField.DAY_OF_MONTH, math.min(d.toLong, next.range(ChronoField.DAY_OF_MONTH).getMaximum))
        }
        else
          adjusted
      case TimeType.MonthOfYear =>
        // Adjust the time, day and month and bump to next year if in the past
        val m = time.month.getOrElse(throw InvalidScheduleException("Invalid Schedule. No valid month provided with MonthOfYear specific time"))
        val d = time.dayOfMonth.getOrElse(throw InvalidScheduleException("Invalid Schedule. No valid day provided with MonthOfYear specific time"))
        // The month is set before the day so the day is checked against the target month; a day
        // that month lacks, such as 31 for month 2, makes the with call throw.
        def atYear(t: Temporal): Temporal = nextYearWithDay(t, m, d)
          .`with`(ChronoField.MONTH_OF_YEAR, m)
          .`with`(ChronoField.DAY_OF_MONTH, d)
          .`with`(ChronoField.HOUR_OF_DAY, time.hour)
          .`with`(ChronoField.MINUTE_OF_HOUR, time.minutes)
        val adjusted = atYear(temporal)
        if (!(adjusted isAfter temporal))
          atYear(temporal.plus(1, ChronoUnit.YEARS))
        else
          adjusted
    }
    noOffset.plus(getOffset(time.offset), ChronoUnit.MINUTES)
  }

  /**
    * Finds the first year, from the given one, whose month has the given day
    */
  private def nextYearWithDay(t: Temporal, m: Long, d: Long): Temporal =
    Iterator.iterate(t)(_.plus(1, ChronoUnit.YEARS)).take(8)
      .find(_.`with`(ChronoField.MONTH_OF_YEAR, m).range(ChronoField.DAY_OF_MONTH).isValidValue(d))
      .getOrElse(t)

  /**
    * Ensures that temporal types comparisons can be made
    */
  private implicit class TemporalComparison(lhs: Temporal) {
    /**
     * The right side is cast to the left side's type; both adjusted and temporal come from the
     * same input, so the types match. Types other than ZonedDateTime and Instant are rejected.
     */
    def isAfter(rhs: Temporal): Boolean = lhs match {
      case z: ZonedDateTime =>
        z.isAfter(rhs.asInstanceOf[ZonedDateTime])
      case z: Instant =>
        z.isAfter(rhs.asInstanceOf[Instant])
      case _ =>
        throw InvalidScheduleException("Invalid Schedule. Date to adjust is not a valid type")
    }
  }

  override def toString: String = s"ScheduleSpecificTimeAdjuster with specific time $time"
}

/**
  * A TemporalAdjuster that parses various representations of dates into a ZonedDateTime
  */
private[diagram] class ScheduleExpressionAdjuster(parsed: Any, random: Random, zoneId: ZoneId) extends BaseScheduleAdjuster(random, zoneId) with TemporalAdjuster {
  override def adjustInto(temporal: Temporal): Temporal = {
    // The input temporal is ignored; the result is always the same fixed moment, in UTC rather
    // than zoneId.
    val adjusted = parsed match {
      case date: Date =>
        ZonedDateTime.ofInstant(date.toInstant, ZoneOffset.UTC)
      case millis: Long =>
        ZonedDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.UTC)
      case _ =>
        val expression = parsed.toString
        // Tries a full ISO zoned date-time, then an ISO date at midnight UTC, then a digit string
        // read as epoch milliseconds.
        Try(ZonedDateTime.parse(expression))
          .orElse(Try(LocalDate.parse(expression).atStartOfDay(ZoneOffset.UTC)))
          .orElse(Try(ZonedDateTime.ofInstant(Instant.ofEpochMilli(expression.toLong), ZoneOffset.UTC)))
          .getOrElse(throw InvalidScheduleException(s"Invalid Schedule. Expression ($parsed) can not be parsed as a date"))
    }
    adjusted
  }

  override def toString: String = s"ScheduleExpressionAdjuster with expression $parsed"
}

/**
  * Converts between AutomationSchedule and PortalScheduledTask objects
  */
private[models] class AutomationScheduleAdjuster {
  val wildcard = "*"
  val ignore = "?"
  val every = "*/"

  lazy private val logger = Logger(this.getClass)

  /**
    * Converts the CronSchedule portion of the PortalScheduledObject to an AutomationSchedule object
    *
    * @param portalTask The portal scheduled task to extract the automation schedule from
    * @return The extracted AutomationSchedule
    */
  def convertToAutomationSchedule(portalTask: PortalScheduledTask): AutomationSchedule = {
    val repeatEveryRegEx = """^\*/[0-9]*$"""
    val minutes = Try(portalTask.cronSchedule.minute.toInt).toOption
    val hour = Try(portalTask.cronSchedule.hour.toInt).toOption

    val maxOccurrences = portalTask.maxOccurrences.flatMap { x =>
      Try(x).toOption.getOrElse(-1) match {
        // Only positive counts are kept; zero or negative means no limit.
        case y: Int if y > 0 =>
          Some(y)
        case _ =>
          None
      }
    }

    // Epoch milliseconds are read in UTC; a value that Instant or ZonedDateTime cannot hold
    // becomes None.
    val endDate = portalTask.endDate.flatMap(x => Try(ZonedDateTime.ofInstant(Instant.ofEpochMilli(x), ZoneOffset.UTC)).toOption)

    val schedule: AutomationSchedule = {
      // Figure out the various representations and extract as necessary
      if (portalTask.cronSchedule.hour.matches(repeatEveryRegEx)) {
        val hourInterval = Try(portalTask.cronSchedule.hour.replace(every, "").toInt).toOption
        AutomationSchedule(
          TimeType.HourOfDay,
          hour = hourInterval,
          minutes = minutes,
          endDate = endDate,
          maxOccurrences = maxOccurrences
        )
      }
      else if (portalTask.cronSchedule.dayOfMonth.matches(repeatEveryRegEx)) {
        // For NumberOfDays dayOfMonth holds the repeat interval in days.
        val dayOfMonthInterval = Try(portalTask.cronSchedule.dayOfMonth.replace(every, "").toInt).toOption
        AutomationSchedule(
          TimeType.NumberOfDays,
          dayOfMonth = dayOfMonthInterval,
          hour = hour,
          minutes = minutes,
          endDate = endDate,
          maxOccurrences = maxOccurrences
        )
      }
      else if (portalTask.cronSchedule.dayOfWeek != ignore) {
        val dayOfWeek = Try(portalTask.cronSchedule.dayOfWeek.toInt).toOption
        AutomationSchedule(
          TimeType.DayOfWeek,
          dayOfWeek = dayOfWeek,
          hour = hour,
          minutes = minutes,
          endDate = endDate,
          maxOccurrences = maxOccurrences
        )
      }
      else if (portalTask.cronSchedule.month.matches(repeatEveryRegEx)) {
        // For DayOfMonth month holds the repeat interval in months.
        val monthInterval = Try(portalTask.cronSchedule.month.replace(every, "").toInt).toOption
        val dayOfMonth = Try(portalTask.cronSchedule.dayOfMonth.toInt).toOption
        AutomationSchedule(
          TimeType.DayOfMonth,
          month = monthInterval,
          dayOfMonth = dayOfMonth,
          hour = hour,
          minutes = minutes,
          endDate = endDate,
          maxOccurrences = maxOccurrences
        )
      }
      else {
        val month = Try(portalTask.cronSchedule.month.toInt).toOption
        val dayOfMonth = Try(portalTask.cronSchedule.dayOfMonth.toInt).toOption
        AutomationSchedule(
          TimeType.MonthOfYear,
          month = month,
          dayOfMonth = dayOfMonth,
          hour = hour,
          minutes = minutes,
          endDate = endDate,
          maxOccurrences = maxOccurrences
        )
      }
    }
    schedule
  }

  /**
    * Converts an AutomationSchedule object to a cron format
    *
    * @param schedule The AutomationSchedule object to convert
    * @return A PortalScheduledTask object
    */
  def convertToPortalSchedule(schedule: AutomationSchedule): PortalScheduledTask = {

    val minuteRange = Range.inclusive(0, 59)
    val hourRange = Range.inclusive(0, 23)
    val monthRange = Range.inclusive(1, 12)
    val dayOfMonthRange = Range.inclusive(1, 31)
    val dayOfWeekRange = Range.inclusive(1, 7)

    /**
      * Ensures that the value is constrained within the range provided
      */
    def adjustValue(value: Int, range: Range): Int = {
      if (value < range.min)
        range.min
      else if (value > range.max)
        range.max
      else
        value
    }

    logger.trace(s"Original schedule, $schedule")
    // Constrain each value to its valid range, with a default when it is absent
    val minute = schedule.minutes.map(adjustValue(_, minuteRange)).getOrElse(0)
    val hour = schedule.hour.map(adjustValue(_, hourRange)).getOrElse(0)
    val month = schedule.month.map(adjustValue(_, monthRange)).getOrElse(1)
    val dayOfMonth = schedule.dayOfMonth.map(adjustValue(_, dayOfMonthRange)).getOrElse(1)
    val dayOfWeek = schedule.dayOfWeek.map(adjustValue(_, dayOfWeekRange)).getOrElse(1)
    logger.trace(s"Adjusted schedule: minute=$minute, hour=$hour, month=$month, dayOfMonth=$dayOfMonth, dayOfWeek=$dayOfWeek, ")

    // Build the cron representation for the time type
    val cronSchedule =
      schedule.timeType match {
        case TimeType.HourOfDay =>
          val hourVal = if (hour < 1) every + "1" else every + hour
          CronSchedule(minute.toString, hourVal, wildcard, wildcard, ignore)
        case TimeType.NumberOfDays =>
          CronSchedule(minute.toString, hour.toString, wildcard, every + dayOfMonth, ignore)
        case TimeType.DayOfWeek =>
          CronSchedule(minute.toString, hour.toString, wildcard, ignore, dayOfWeek.toString)
        case TimeType.DayOfMonth =>
          val monthVal = if (month < 1) every + "1" else every + month
          CronSchedule(minute.toString, hour.toString, monthVal, dayOfMonth.toString, ignore)
        case TimeType.MonthOfYear =>
          CronSchedule(minute.toString, hour.toString, month.toString, dayOfMonth.toString, ignore)
      }
    // Uses the same positive-only rule as the read side, so 0 or less is stored as no limit.
    val maxOccurrences = schedule.maxOccurrences.flatMap { x => if (x < 1) None else Some(x) }
    PortalScheduledTask(
      WorkflowConstants.ScheduledTasks.Workflow,
      cronSchedule,
      maxOccurrences,
      schedule.endDate.map(_.toInstant.toEpochMilli)
    )
  }
}
