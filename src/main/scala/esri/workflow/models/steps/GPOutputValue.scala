/*
 * One named, typed output parameter with an optional value, read and written as JSON.
 */
package esri.workflow.models.steps

import play.api.libs.json.{Format, Json}

object GPOutputValue {
  implicit val format: Format[GPOutputValue] = Json.format[GPOutputValue]
}

case class GPOutputValue(paramName:String, dataType:String, value:Option[String])
