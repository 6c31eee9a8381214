/*
 * Holds the attachment step's arguments as parsed from the step's JSON. The Jsonx-derived format
 * reads and writes them, including the optional acceptedLinkType.
 */
package esri.workflow.models.steps

import ai.x.play.json.Jsonx
import play.api.libs.json.Format
import ai.x.play.json.Encoders.encoder

case class AttachmentStepArgs(folder: String, userPrompt: String, acceptEmbedded: Boolean,
                              acceptLinked: Boolean, acceptedFileTypes: String = "", acceptedLinkType: Option[AttachmentLinkType],
                              viewExisting: Boolean = false, editExisting: Boolean = false)
object AttachmentStepArgs {
  implicit val format: Format[AttachmentStepArgs] = Jsonx.formatCaseClass[AttachmentStepArgs]
}
