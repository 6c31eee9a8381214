/*
 * Wraps text as a notification, read and written as JSON objects with one message field.
 */
package esri.workflow.actors

import play.api.libs.json._

object StringMessage {
  implicit val format: Format[StringMessage] = Json.format[StringMessage]
}

case class StringMessage(message: String) extends NotificationMessage
