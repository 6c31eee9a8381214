/*
 * Drives isScheduledHoldValid with a clock fixed at 12:00 UTC on 2 March 2026. It feeds in
 * HoldDetails serialised to JSON text, the same form in which a job progress record carries them.
 */
package esri.workflow.utils

import java.time.{ZoneOffset, ZonedDateTime}

import esri.workflow.models.rest.HoldDetails
import org.scalatest.funsuite.AnyFunSuite
import play.api.libs.json.Json

/** Whether a scheduled hold still holds: its release time, less the hold buffer when asked for */
class HoldTimeBufferTest extends AnyFunSuite {
  private val now = ZonedDateTime.of(2026, 3, 2, 12, 0, 0, 0, ZoneOffset.UTC)
  /**
   * Overriding now makes every release time compare against the fixed instant instead of the wall
   * clock.
   */
  private val utils = new JobProgressRecordUtils(new ZonedDateTimeFactory { override def now(): ZonedDateTime = HoldTimeBufferTest.this.now })
  private def valid(details: HoldDetails, buffer: Boolean) = utils.isScheduledHoldValid(Some(Json.toJson(details).toString), buffer)

  test("a release 20 seconds away holds without the buffer and not with it; one 5 minutes away holds either way; a past one never") {
    val soon = HoldDetails(Some(now.plusSeconds(20)))
    // With the buffer on, 20 seconds ahead no longer holds but 5 minutes ahead does, so the buffer
    // lies somewhere between those two spans.
    assert(valid(soon, buffer = false) && !valid(soon, buffer = true))
    assert(valid(HoldDetails(Some(now.plusMinutes(5))), buffer = true) && !valid(HoldDetails(Some(now.minusSeconds(1))), buffer = false))
  }

  test("a manual hold and no details hold; details with neither a release nor manual do not") {
    // A manual hold still holds with its release a day past, and an absent details string also
    // counts as holding.
    assert(valid(HoldDetails(Some(now.minusDays(1)), manual = Some(true)), buffer = true) && utils.isScheduledHoldValid(None, bufferHoldTime = true))
    assert(!valid(HoldDetails(None), buffer = false))
  }
}
