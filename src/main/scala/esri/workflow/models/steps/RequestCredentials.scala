/*
 * Carries optional username, password and token credentials, converted to and from JSON by a
 * derived Play format.
 */
package esri.workflow.models.steps

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class RequestCredentials(username: Option[String], password: Option[String], token: Option[String])

object RequestCredentials {
  /**
   * Jsonx derives this from the constructor fields, so renaming or adding a field changes the JSON
   * keys.
   */
  implicit val format: Format[RequestCredentials] = Jsonx.formatCaseClass[RequestCredentials]
}
