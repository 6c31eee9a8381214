/*
 * Supplies the current date-time, in the system default zone or a given zone, through an
 * injectable trait.
 */
package esri.workflow.utils

import java.time.{ZoneId, ZonedDateTime}

import com.google.inject.ImplementedBy

@ImplementedBy(classOf[ZonedDateTimeFactoryImpl])
trait ZonedDateTimeFactory {
  def now(): ZonedDateTime = ZonedDateTime.now()
  def now(zone: ZoneId): ZonedDateTime = ZonedDateTime.now(zone)
}
