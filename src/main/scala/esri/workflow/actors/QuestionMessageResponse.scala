package esri.workflow.actors

import play.api.libs.json.{Format, Json}

/**
  * Defines a task question message and response for workflow.
  */
case class QuestionMessageResponse(name: String, value: Int)
object QuestionMessageResponse {
  /**
   * JSON keys match the field names; non-integer "value" fails to read.
   */
  implicit val format: Format[QuestionMessageResponse] = Json.format[QuestionMessageResponse]
}
