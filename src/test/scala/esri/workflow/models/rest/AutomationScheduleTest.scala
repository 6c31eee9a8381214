/*
 * Checks AutomationSchedule.validate, which answers Right for an accepted schedule and Left for a
 * rejected one. The fields a schedule needs depend on its time type.
 */
package esri.workflow.models.rest

import esri.workflow.models.rest.diagram.TimeType
import org.scalatest.funsuite.AnyFunSuite

class AutomationScheduleTest extends AnyFunSuite {

  test("a schedule needs the values its time type repeats on") {
    assert(AutomationSchedule.validate(AutomationSchedule(TimeType.DayOfWeek, dayOfWeek = Some(3), hour = Some(8))).isRight)
    // A day-of-week schedule is rejected when its dayOfWeek is missing, even with the hour set. A
    // month-of-year schedule needs both month and dayOfMonth.
    assert(AutomationSchedule.validate(AutomationSchedule(TimeType.DayOfWeek, hour = Some(8))).isLeft)
    assert(AutomationSchedule.validate(AutomationSchedule(TimeType.MonthOfYear, month = Some(6))).isLeft)
    assert(AutomationSchedule.validate(AutomationSchedule(TimeType.MonthOfYear, month = Some(6), dayOfMonth = Some(15))).isRight)
  }

  test("every given value must lie in its range") {
    // Minutes 60 is one past the last minute of an hour.
    assert(AutomationSchedule.validate(AutomationSchedule(TimeType.HourOfDay, hour = Some(2), minutes = Some(60))).isLeft)
    assert(AutomationSchedule.validate(AutomationSchedule(TimeType.NumberOfDays, dayOfMonth = Some(32))).isLeft)
    assert(AutomationSchedule.validate(AutomationSchedule(TimeType.DayOfWeek, dayOfWeek = Some(0))).isLeft)
  }
}
