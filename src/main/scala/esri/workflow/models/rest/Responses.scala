/*
 * REST response bodies with Play JSON formats derived from their fields; Option fields holding
 * None are omitted when written.
 */
package esri.workflow.models.rest

import play.api.libs.json._

case class SuccessResponse(success: Boolean, message: Option[String] = None)

object SuccessResponse {
  implicit val format: Format[SuccessResponse] = Json.format[SuccessResponse]
}

/**
 * When read, message and autoExecuted may be absent and become None, but jobIds is required.
 */
case class CreateJobsResponse(jobIds: Seq[String], message: Option[String] = None, autoExecuted: Option[Boolean] = None)

object CreateJobsResponse {
  implicit val format: Format[CreateJobsResponse] = Json.format[CreateJobsResponse]
}
