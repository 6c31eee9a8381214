/*
 * Pairs a code with a name, read and written as a JSON object whose keys are "code" and "name".
 */
package esri.workflow.models.rest

import play.api.libs.json.{ Format, Json }

case class CodedValue(code: String, name: String)

object CodedValue {
  implicit val format: Format[CodedValue] = Json.format[CodedValue]
}
