/*
 * A StepResponseMessage carrying a job step's integer question response and optional comment,
 * converted to and from JSON by a macro-derived Play format.
 */
package esri.workflow.actors

import play.api.libs.json.{Format, Json}

object QuestionStepInfo {
  implicit val format: Format[QuestionStepInfo] = Json.format[QuestionStepInfo]
}

case class QuestionStepInfo(
  jobId: String,
  stepId: String,
  questionResponse:Int,
  comment: Option[String]
) extends StepResponseMessage
