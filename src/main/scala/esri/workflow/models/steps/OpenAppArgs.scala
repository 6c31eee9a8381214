/*
 * Defines the JSON-backed arguments for opening an app, with a Play JSON format.
 */
package esri.workflow.models.steps

import play.api.libs.json.{Format, JsObject, Json}

case class OpenAppArgs(appUrl: JsObject, openInNewBrowser: Option[Boolean])

object OpenAppArgs {
  implicit val format: Format[OpenAppArgs] = Json.format[OpenAppArgs]
}
