/*
 * Per-field default from the step arguments: input type, optional value and visibility, with a
 * Play-derived JSON format.
 */
package esri.workflow.models.steps

import play.api.libs.json.{Format, Json}

case class DefaultValueOverride(inputType: InputType, value: Option[String], visible: Boolean)

object DefaultValueOverride {
  implicit val format: Format[DefaultValueOverride] = Json.format[DefaultValueOverride]
}
