/*
 * Credentials and protocol used when the SMTP server requires authentication.
 */
package esri.workflow.actors

import esri.workflow.models.da.SMTPProtocol

case class SecureSMTPSettings(username: String, password: String, protocol: SMTPProtocol)
