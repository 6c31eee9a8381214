/*
 * Wraps a Location as a JSON body whose single field is location.
 */
package esri.workflow.models.rest

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class LocationBody(location: Location)

object LocationBody {
  implicit val format: Format[LocationBody] = Jsonx.formatCaseClass[LocationBody]
}
