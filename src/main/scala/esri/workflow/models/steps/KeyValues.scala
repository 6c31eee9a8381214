/*
 * A key/value pair with an enabled flag, plus its Play JSON format.
 */
package esri.workflow.models.steps

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class KeyValues(key: String, value: String, isEnabled: Boolean = true)

object KeyValues {
  /**
   * JSON lacking isEnabled reads as true, taken from the default.
   */
  implicit val format: Format[KeyValues] = Jsonx.formatCaseClassUseDefaults[KeyValues]
}
