/*
 * Pairs a configured field identifier with its positional default override; the default arguments
 * describe a field without one, which is how getFieldPropertiesInternal builds unmatched fields.
 */
package esri.workflow.models.steps

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class FieldPropertyInternal(identifier: String,
                                 inputType: InputType = InputType.User,
                                 value: Option[String] = None,
                                 visible: Boolean = true,
                                 hasValueOverride: Boolean = false)

object FieldPropertyInternal {
  implicit val format: Format[FieldPropertyInternal] = Jsonx.formatCaseClass[FieldPropertyInternal]
}
