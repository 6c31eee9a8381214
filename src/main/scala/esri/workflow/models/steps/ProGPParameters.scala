/*
 * A named tool parameter, taken as literal unless inputType marks it for Arcade evaluation.
 */
package esri.workflow.models.steps

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx

object ProGPParameters {
  implicit val format = Jsonx.formatCaseClass[ProGPParameters]
}

case class ProGPParameters(name: String, value: String, inputType: InputType = InputType.User)
