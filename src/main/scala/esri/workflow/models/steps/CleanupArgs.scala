/*
 * Case class holding two cleanup flags, both off by default, with a JSON format that fills any
 * missing field from those defaults.
 */
package esri.workflow.models.steps

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class CleanupArgs(jobVersions: Boolean = false, attachments: Boolean = false)

object CleanupArgs {
  implicit val format: Format[CleanupArgs] = Jsonx.formatCaseClassUseDefaults[CleanupArgs]
}
