/*
 * Holds an API-key auth entry with its key, value and placement, plus a macro-derived Play JSON
 * format.
 */
package esri.workflow.models.steps

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json._

case class RequestAuthAPIKey(
  key: String,
  value: String,
  addedTo: RequestAuthAPIKeyAddedTo
)

object RequestAuthAPIKey {
  /**
   * Each JSON field takes its case class field's name.
   */
  implicit val format: Format[RequestAuthAPIKey] = Jsonx.formatCaseClass[RequestAuthAPIKey]
}
