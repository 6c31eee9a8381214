/*
 * Models a request step's authentication choice, with JSON serialization.
 */
package esri.workflow.models.steps

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class RequestAuth(apiKey: Option[RequestAuthAPIKey], credentials: Option[RequestCredentials], authorizationType: RequestAuthType)

object RequestAuth {
  /**
   * Derived from the field names, so renaming a field changes the JSON keys.
   */
  implicit val format: Format[RequestAuth] = Jsonx.formatCaseClass[RequestAuth]
}
