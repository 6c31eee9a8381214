/*
 * Optional list of step outputs plus a return value, flags and comment id, read and written as
 * JSON.
 */
package esri.workflow.models.steps

import play.api.libs.json._

object StepOutputs {
  implicit val format: Format[StepOutputs] = Json.format[StepOutputs]
}

case class StepOutputs(outputs:Option[Seq[DefaultStepOutput]], returnValue:Option[String] = None, isUserSpecifiedReturnValue:Option[Boolean] = None, commentId:Option[String] = None, success:Option[Boolean] = None)
