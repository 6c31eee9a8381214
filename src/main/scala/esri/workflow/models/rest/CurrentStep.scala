package esri.workflow.models.rest

import java.time.ZonedDateTime

import esri.workflow.utils.DateHelpers
import play.api.libs.json._

/**
 * A current step of a job as the REST API and the notifications show it.
 *
 * @param canSkip          Whether the diagram lets the step be skipped.
 * @param held             Some(true) while the step is on hold.
 * @param scheduledRelease The time a scheduled hold is released.
 * @param dependency       Some(true) if the step waits on a dependency.
 */
case class CurrentStep(stepId: Option[String],
                       assignedTo: Option[String],
                       assignedType: AssignedType,
                       stepName: Option[String],
                       canSkip: Option[Boolean] = None,
                       held: Option[Boolean] = None,
                       scheduledRelease: Option[ZonedDateTime] = None,
                       dependency: Option[Boolean] = None)

object CurrentStep {
  // Dates use the same DateHelpers format as HoldDetails.
  implicit val r: Reads[ZonedDateTime] = DateHelpers.dateReader
  implicit val w: Writes[ZonedDateTime] = DateHelpers.dateWriter

  implicit val format: Format[CurrentStep] = Json.format[CurrentStep]
}
