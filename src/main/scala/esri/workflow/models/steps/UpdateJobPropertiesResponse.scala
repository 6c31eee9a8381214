/*
 * Holds a display name with an integer value and order, serialized through a JSON format that Play
 * derives from the fields.
 */
package esri.workflow.models.steps

import play.api.libs.json.{Format, Json}

case class UpdateJobPropertiesResponse (displayName: String, value: Int, order: Int)

object UpdateJobPropertiesResponse {
  implicit val format: Format[UpdateJobPropertiesResponse] = Json.format[UpdateJobPropertiesResponse]
}
