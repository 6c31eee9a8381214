/*
 * Holds one status URL as an EvaluateResponse, which the macro-derived Play format reads and
 * writes as a JSON object with a statusUrl field.
 */
package esri.workflow.models.steps.dataQualityRules

import play.api.libs.json.{Format, Json}

object EvaluateAsyncResult {
  implicit val fmt: Format[EvaluateAsyncResult] = Json.format[EvaluateAsyncResult]
}

case class EvaluateAsyncResult(statusUrl: String) extends EvaluateResponse
