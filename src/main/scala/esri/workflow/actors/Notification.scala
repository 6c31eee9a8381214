/*
 * Pairs a notification message with its message type for delivery and JSON output.
 */
package esri.workflow.actors

import play.api.libs.json.{Json, Writes}

case class Notification(msgType: MessageType, message: NotificationMessage)

object Notification {
  implicit val writes: Writes[Notification] = Json.writes[Notification]
}
