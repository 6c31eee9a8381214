/*
 * Describes a hold's schedule and kind. Its JSON dates go through DateHelpers instead of the
 * play-json defaults.
 */
package esri.workflow.models.rest

import java.time.ZonedDateTime

import esri.workflow.utils.DateHelpers
import play.api.libs.json._

case class HoldDetails(scheduledRelease: Option[ZonedDateTime],
                       taskId: Option[String] = None,
                       dependency: Option[Boolean] = None,
                       manual: Option[Boolean] = None)

object HoldDetails {
  /**
   * Both implicits must be in scope where Json.format expands, so the macro uses them for
   * scheduledRelease.
   */
  implicit val r: Reads[ZonedDateTime] = DateHelpers.dateReader
  implicit val w: Writes[ZonedDateTime] = DateHelpers.dateWriter

  implicit val format: Format[HoldDetails] = Json.format[HoldDetails]
}
