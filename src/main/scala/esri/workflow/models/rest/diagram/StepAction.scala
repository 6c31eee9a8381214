/*
 * Step action made of a type string and optional free-form JSON object arguments, with a JSON
 * format.
 */
package esri.workflow.models.rest.diagram

import play.api.libs.json.{JsObject, Json}

case class StepAction(actionType: String, args: Option[JsObject])

//json formatter
object StepAction {
  implicit val formats = Json.format[StepAction]
}
