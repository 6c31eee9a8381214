/*
 * Holds a string name and value, read and written as a two-key JSON object.
 */
package esri.workflow.models.rest

import play.api.libs.json.{Format, Json}

case class NameValuePair(name: String, value: String)

object NameValuePair {
  implicit val format: Format[NameValuePair] = Json.format[NameValuePair]
}
