/*
 * Step response message with job and step ids, a boolean answer and a comment; the macro-derived
 * Format reads an absent comment key as None.
 */
package esri.workflow.actors

import play.api.libs.json.{Format, Json}

object ProMappingStepInfo {
  implicit val format: Format[ProMappingStepInfo] = Json.format[ProMappingStepInfo]
}

case class ProMappingStepInfo(jobId: String, stepId: String, proMappingResponse: Boolean, comment: Option[String]) extends StepResponseMessage
