/*
 * Holds one property's identifier and optional value, type and id, with a Play JSON format for
 * reading and writing it.
 */
package esri.workflow.models.rest

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class PropertyResponse(identifier: String, value: Option[String], dataType: Option[String] = None, uniqueId: Option[String] = None)

object PropertyResponse {
  /**
   * When reading JSON, a missing dataType or uniqueId takes its default of None.
   */
  implicit val format: Format[PropertyResponse] = Jsonx.formatCaseClassUseDefaults[PropertyResponse]
}
