/*
 * Arguments of a send-e-mail step read from JSON: optional recipient lists, subject, body and
 * attachment options.
 */
package esri.workflow.models.steps

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import esri.workflow.utils.AttachmentSelectionType
import play.api.libs.json._

object SendEmailArgs {
  /**
   * Fields left out of the JSON take their case-class defaults, so attachments default to none.
   */
  implicit val format: Format[SendEmailArgs] = Jsonx.formatCaseClassUseDefaults[SendEmailArgs]
}

case class SendEmailArgs(to: Option[Seq[String]],
                         cc: Option[Seq[String]],
                         bcc: Option[Seq[String]],
                         subject: String,
                         body: String,
                         attachmentSelection: AttachmentSelectionType = AttachmentSelectionType.None,
                         attachmentFolder: Option[String] = None)
