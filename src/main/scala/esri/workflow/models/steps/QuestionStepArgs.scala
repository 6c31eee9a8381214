/*
 * Question step arguments read from JSON: the question text, the named response options, and
 * optional flags for allowing and requiring a comment.
 */
package esri.workflow.models.steps

import play.api.libs.json.{Format, Json}

case class QuestionStepArgs(question:String, questionResponses:Map[String, QuestionResponse], canComment:Option[Boolean]=None,
                            commentRequired:Option[Boolean] = None)
object QuestionStepArgs{
  implicit val format: Format[QuestionStepArgs] = Json.format[QuestionStepArgs]
}
