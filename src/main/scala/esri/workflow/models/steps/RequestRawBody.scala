/*
 * Holds a raw request body string with its content type, and lets Play JSON read and write it.
 */
package esri.workflow.models.steps

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class RequestRawBody(content: String, contentType: String)

object RequestRawBody {
  /**
   * The Jsonx macro derives both reading and writing from the two case class fields.
   */
  implicit val format: Format[RequestRawBody] = Jsonx.formatCaseClass[RequestRawBody]
}
