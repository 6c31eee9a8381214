/*
 * Optional value, name, data type and encoded flag of one step output, read and written as JSON.
 */
package esri.workflow.models.steps

import play.api.libs.json.{Format, Json}

object DefaultStepOutput {
   implicit val format: Format[DefaultStepOutput] = Json.format[DefaultStepOutput]
}

case class DefaultStepOutput(value:Option[String], name:Option[String] = None, dataType:Option[String] = None, isEncoded:Option[Boolean] = None)
