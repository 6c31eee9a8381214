/*
 * Holds a manual boolean response and optional comment for a job's step, with a Play JSON format.
 */
package esri.workflow.actors

import play.api.libs.json.{Format, Json}

case class ManualStepInfo(jobId: String, stepId: String, manualResponse: Boolean, comment: Option[String]) extends StepResponseMessage

object ManualStepInfo {
  /**
   * Macro-derived format: a None comment is left out when written, and a missing field reads as
   * None.
   */
  implicit val format: Format[ManualStepInfo] = Json.format[ManualStepInfo]
}
