/*
 * Ties a survey response to a job and step, with a JSON format.
 */
package esri.workflow.actors

import play.api.libs.json.{Format, Json}

case class SurveyStepInfo(jobId: String, stepId: String, surveyResponse: SurveyResponse) extends StepResponseMessage
/**
 * Writes the survey response as a nested object using its companion's implicit format.
 */
object SurveyStepInfo { implicit val format: Format[SurveyStepInfo] = Json.format[SurveyStepInfo] }
