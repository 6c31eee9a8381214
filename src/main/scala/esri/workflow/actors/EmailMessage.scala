/*
 * Describes one outgoing e-mail, with recipient lists, subject, body text and optional
 * attachments, for the e-mail server actor.
 */
package esri.workflow.actors

import esri.workflow.models.da.AttachmentFile

case class EmailMessage(to: Seq[String],
                        cc: Seq[String],
                        bcc: Seq[String],
                        subject: String,
                        body: String,
                        attachments: Option[Seq[AttachmentFile]] = None)
