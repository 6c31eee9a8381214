/*
 * Supplies implicit Play JSON conversions and a chronological ordering for ZonedDateTime, in scope
 * once this object's members are imported.
 */
package esri.workflow.utils

import java.time.{ZoneOffset, ZonedDateTime}
import play.api.libs.json.{JsValue, Reads, Writes}

object DateHelpers {
  implicit val dateReader: Reads[ZonedDateTime] = Reads.DefaultZonedDateTimeReads

  implicit val dateWriter: Writes[ZonedDateTime] = new Writes[ZonedDateTime] {
    override def writes(d: ZonedDateTime): JsValue = {
      // Shifts to UTC first so the literal Z is accurate: 10:00+02:00 is written 08:00:00Z, with
      // sub-seconds dropped.
      Writes.temporalWrites[ZonedDateTime,
          Writes.TemporalFormatter[ZonedDateTime]](
          Writes.TemporalFormatter.PatternZonedDateTimeFormatter(
            "yyyy-MM-dd'T'HH:mm:ss'Z'")
      ).writes(d.withZoneSameInstant(ZoneOffset.UTC))
    }
  }

  class ZonedDateTimeOrdering extends Ordering[ZonedDateTime] {
    /**
     * Earlier instants sort first; equal instants in different zones still compare unequal.
     */
    override def compare(x: ZonedDateTime, y: ZonedDateTime): Int = x.compareTo(y)
  }

  implicit val dateTimeOrdering = new ZonedDateTimeOrdering()
}
