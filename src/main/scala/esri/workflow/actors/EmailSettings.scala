/*
 * SMTP settings read from configuration; a None port leaves the session port unset, and html
 * selects HTML bodies.
 */
package esri.workflow.actors

case class EmailSettings(server: String,
                         port: Option[Int],
                         defaultSenderEmail: String,
                         secureSettings: Option[SecureSMTPSettings] = None,
                         html: Boolean = false)
