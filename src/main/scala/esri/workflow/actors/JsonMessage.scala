package esri.workflow.actors

import play.api.libs.json._

object JsonMessage {
  import ai.x.play.json.Jsonx
  import ai.x.play.json.Encoders.encoder
  /**
   * Reads expect a "message" field, unlike writes below, so written JSON may not read back.
   */
  implicit val reads: Reads[JsonMessage] = Jsonx.formatCaseClass[JsonMessage].reads _
  // Writes the wrapped JSON as-is, without an enclosing "message" field.
  implicit val writes: Writes[JsonMessage] = Writes[JsonMessage](_.message)
}

case class JsonMessage(message: JsValue) extends NotificationMessage
