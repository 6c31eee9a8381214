/*
 * Step response pairing job and step ids with a boolean flag, with a JSON format macro-derived
 * from those three fields.
 */
package esri.workflow.actors

import play.api.libs.json.{Json, Format}

object ProGPHandledResponse {
  implicit val format: Format[ProGPHandledResponse] = Json.format[ProGPHandledResponse]
}

case class ProGPHandledResponse(jobId: String, stepId: String, proGPHandled: Boolean) extends StepResponseMessage
