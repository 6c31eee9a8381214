/*
 * One answer option for a question step: its label, the value it submits, and its sort position,
 * with a JSON format.
 */
package esri.workflow.models.steps

import play.api.libs.json.{Format, Json}

case class QuestionResponse(displayName:String, value:Int, order:Int)
object QuestionResponse{
  implicit val format: Format[QuestionResponse] = Json.format[QuestionResponse]
}
