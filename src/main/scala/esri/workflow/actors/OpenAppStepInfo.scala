/*
 * Step response message holding job and step ids, a boolean open-app answer and an optional URL,
 * serialized by a macro-derived Play JSON Format.
 */
package esri.workflow.actors

import play.api.libs.json.{Format, Json}

object OpenAppStepInfo {
  implicit val format: Format[OpenAppStepInfo] = Json.format[OpenAppStepInfo]
}

case class OpenAppStepInfo(jobId: String, stepId: String, openAppResponse: Boolean, url: Option[String]) extends StepResponseMessage
