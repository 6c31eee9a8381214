/*
 * Wraps one string that converts to and from the JSON object {"value": ...}.
 */
package esri.workflow.models.steps

import play.api.libs.json.{Format, Json}

case class AppUrlArg(value:String)
object AppUrlArg {
  implicit val format: Format[AppUrlArg] = Json.format[AppUrlArg]
}
