/*
 * Holds a manual step's optional prompt and comment flags, read from and written to JSON through a
 * derived format.
 */
package esri.workflow.models.steps.manual

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class ManualStepArgs(userPrompt: Option[String], canComment: Option[Boolean] = None, commentRequired: Option[Boolean] = None)

object ManualStepArgs {
	implicit val format: Format[ManualStepArgs] = Jsonx.formatCaseClass[ManualStepArgs]
}
