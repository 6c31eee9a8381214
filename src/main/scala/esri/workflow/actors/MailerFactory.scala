/*
 * Builds courier mailers from SMTP settings. The host is always set and the port only when given;
 * credentials, authentication and a custom socket factory are added only with secure settings.
 */
package esri.workflow.actors

import courier.{Mailer, Session}
import esri.workflow.models.da.SMTPProtocol

class MailerFactory {
  def mailerBuilder(server: String, port: Option[Int], secureSettings: Option[SecureSMTPSettings] = None): Session.Builder = {
    val m = Mailer()
      .session
      .host(server)
    val m2 = port.map(m.port).getOrElse(m)
    secureSettings.map { secure =>
      val tmp = m2.as(secure.username, secure.password)
      .auth(true)
      .socketFactory("esri.workflow.utils.security.CustomMailSSLSocketFactory")
      // TLS upgrades the connection with STARTTLS, while SSL uses SSL from the start.
      secure.protocol match {
        case SMTPProtocol.TLS => tmp.startTls(true)
        case SMTPProtocol.SSL => tmp.ssl(true)
      }
    }.getOrElse(m2)
  }

  def apply(server: String, port: Option[Int], secureSettings: Option[SecureSMTPSettings] = None): Mailer = mailerBuilder(server, port, secureSettings).apply()
}
