/*
 * Models two kinds of reply to a data quality rule evaluation under one marker trait: a result
 * with an error count, success flag and optional error, and a status with submission and update
 * times, each with a Play JSON format.
 */
package esri.workflow.models.steps.dataQualityRules

import play.api.libs.json.{Format, Json}

/**
 * The trait has no members, so code must match on the concrete class to reach its fields or JSON
 * format.
 */
trait EvaluateResponse

case class EvaluateResult(
  moment: java.time.ZonedDateTime,
  errorsIdentified: Int,
  success: Boolean,
  error: Option[EvaluateError]
) extends EvaluateResponse

case class EvaluateStatusResponse(
  status: String,
  submissionTime: java.time.ZonedDateTime,
  lastUpdatedTime: java.time.ZonedDateTime
) extends EvaluateResponse

object EvaluateResult {
  /**
   * The macro-built format omits the key for a None error on write and reads a missing key as
   * None.
   */
  implicit val fmt: Format[EvaluateResult] = Json.format[EvaluateResult]
}

object EvaluateStatusResponse {
  implicit val fmt: Format[EvaluateStatusResponse] = Json.format[EvaluateStatusResponse]
}
