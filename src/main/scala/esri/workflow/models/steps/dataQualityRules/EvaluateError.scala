/*
 * Holds one message string, which the macro-derived Play format reads and writes as a JSON object
 * with a message field.
 */
package esri.workflow.models.steps.dataQualityRules

import play.api.libs.json.{Format, Json}

object EvaluateError {
  implicit val fmt: Format[EvaluateError] = Json.format[EvaluateError]
}

case class EvaluateError(message: String)
