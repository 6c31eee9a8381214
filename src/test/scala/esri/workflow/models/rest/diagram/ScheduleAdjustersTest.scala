/*
 * Each case builds a Schedule and asks the factory for a temporal adjuster. It applies the
 * adjuster with ZonedDateTime.with to a fixed UTC start, then compares the result with the
 * expected due time. The factory gets UTC as its zone and a Random with a fixed seed, so any draw
 * it makes repeats from run to run.
 */
package esri.workflow.models.rest.diagram

import java.time.{ZoneOffset, ZonedDateTime}

import esri.workflow.exceptions.InvalidScheduleException
import org.scalatest.funsuite.AnyFunSuite

import scala.util.Random

/** When a scheduled step or hold comes due: the adjusters that ScheduleAdjusterFactory picks by schedule type. */
class ScheduleAdjustersTest extends AnyFunSuite {
  private val factory = new ScheduleAdjusterFactory(new Random(7), ZoneOffset.UTC)
  private val from = ZonedDateTime.of(2026, 1, 30, 10, 0, 0, 0, ZoneOffset.UTC) // a Friday
  /**
   * The parser defaults to identity, so an expression's string is handed on as it is. Expression
   * cases pass their own parser to control what the string turns into.
   */
  private def due(schedule: Schedule, parser: String => Any = identity, start: ZonedDateTime = from) = start.`with`(factory.getScheduleAdjuster(schedule, parser))
  private def at(`type`: TimeType, hour: Int, offset: Int = 0, dayOfWeek: Option[Int] = None, dayOfMonth: Option[Int] = None, month: Option[Int] = None) =
    // Builds a SpecificTime schedule at the given hour, always at minute 30, with the offset
    // defaulting to 0.
    Schedule(ScheduleType.SpecificTime, specificTime = Some(SpecificTime(`type`, dayOfWeek, dayOfMonth, month, hour, 30, offset)))

  test("a duration adds months first, then days, hours and minutes; its offset shifts the result by less than that many minutes") {
    // Months first matters. 30 January plus one month is clamped to 28 February 2026, one day more
    // gives 1 March, and two hours and five minutes give 12:05. Adding the day first would reach
    // 31 January and then still 28 February.
    assert(due(Schedule(ScheduleType.Duration, Some(TimeDuration(Some(1), Some(1), Some(2), Some(5), 0)))) == ZonedDateTime.of(2026, 3, 1, 12, 5, 0, 0, ZoneOffset.UTC))
    val shifted = due(Schedule(ScheduleType.Duration, Some(TimeDuration(hours = Some(1), offset = 15))))
    // One hour from 10:00 is 11:00, and an offset of 15 may move it anywhere from 15 minutes
    // earlier (inclusive) to 15 minutes later (exclusive).
    assert(!shifted.isBefore(from.plusMinutes(45)) && shifted.isBefore(from.plusMinutes(75)))
  }

  test("a specific time comes next: later today or tomorrow, next week, next month (its last day at most), next year") {
    // 11:30 is still ahead of the 10:00 start, so it falls the same day. 9:30 has passed, so the
    // next case rolls to tomorrow.
    assert(due(at(TimeType.HourOfDay, 11)) == from.withHour(11).withMinute(30))
    assert(due(at(TimeType.HourOfDay, 9)) == from.plusDays(1).withHour(9).withMinute(30))
    // Day 5 is the start's own weekday, Friday, which matches java.time's numbering from Monday as
    // 1. With 9:30 already past, the same weekday a week on is due.
    assert(due(at(TimeType.DayOfWeek, 9, dayOfWeek = Some(5))) == from.plusWeeks(1).withHour(9).withMinute(30))
    assert(due(at(TimeType.DayOfMonth, 9, dayOfMonth = Some(31))) == from.withDayOfMonth(31).withHour(9).withMinute(30))
    // 15 January 2026 is already behind a 30 January start, so the next one is in 2027.
    assert(due(at(TimeType.MonthOfYear, 9, dayOfMonth = Some(15), month = Some(1))) == ZonedDateTime.of(2027, 1, 15, 9, 30, 0, 0, ZoneOffset.UTC))
    // day 31 after the 30th of April has passed is the 31st of May; the 29th of February comes in the next leap year
    assert(due(at(TimeType.DayOfMonth, 9, dayOfMonth = Some(31)), start = from.withMonth(4).withDayOfMonth(30)) == ZonedDateTime.of(2026, 5, 31, 9, 30, 0, 0, ZoneOffset.UTC))
    // Neither 2026 nor 2027 is a leap year, so the first 29 February after the start is in 2028.
    assert(due(at(TimeType.MonthOfYear, 9, dayOfMonth = Some(29), month = Some(2))) == ZonedDateTime.of(2028, 2, 29, 9, 30, 0, 0, ZoneOffset.UTC))
  }

  test("an expression gives the date its parser returns; a missing part or an unparsable one is an invalid schedule") {
    // With the identity parser the string itself comes back, and an ISO-8601 instant is read as
    // that instant.
    assert(due(Schedule(ScheduleType.Expression, expression = Some("2026-02-03T04:05:00Z"))) == ZonedDateTime.of(2026, 2, 3, 4, 5, 0, 0, ZoneOffset.UTC))
    // A parser that returns the Long 0 yields the Unix epoch in UTC.
    assert(due(Schedule(ScheduleType.Expression, expression = Some("x")), _ => 0L) == ZonedDateTime.of(1970, 1, 1, 0, 0, 0, 0, ZoneOffset.UTC))
    assertThrows[InvalidScheduleException](due(Schedule(ScheduleType.Expression, expression = Some("soon"))))
    // An exception thrown by the parser surfaces as InvalidScheduleException rather than as
    // itself.
    assertThrows[InvalidScheduleException](due(Schedule(ScheduleType.Expression, expression = Some("x")), _ => throw new IllegalStateException()))
    // A Duration schedule given no TimeDuration is invalid.
    assertThrows[InvalidScheduleException](due(Schedule(ScheduleType.Duration)))
  }
}
