/*
 * A step response carrying an error message for one job's step, readable from and writable to
 * JSON.
 */
package esri.workflow.actors

import play.api.libs.json.{Format, Json}

case class StepInfoRequiredError(jobId: String, stepId: String, errorMessage: String) extends StepResponseMessage

object StepInfoRequiredError {
  /**
   * The macro derives both the reader and the writer, using the case class field names as JSON
   * keys.
   */
  implicit val format: Format[StepInfoRequiredError] = Json.format[StepInfoRequiredError]
}
