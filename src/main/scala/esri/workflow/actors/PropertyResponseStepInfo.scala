/*
 * Carries a job step's property responses and an optional comment as a step response message, with
 * Play JSON conversion.
 */
package esri.workflow.actors

import esri.workflow.models.rest.PropertyResponse
import play.api.libs.json.{Format, Json}

case class PropertyResponseStepInfo(jobId: String, stepId: String, propertyResponses: Seq[PropertyResponse],
                                    comment: Option[String] = None) extends StepResponseMessage

object PropertyResponseStepInfo {
  /**
   * The macro-derived format maps each constructor field to a same-named JSON key; a missing
   * comment reads as None.
   */
  implicit val format: Format[PropertyResponseStepInfo] = Json.format[PropertyResponseStepInfo]
}
