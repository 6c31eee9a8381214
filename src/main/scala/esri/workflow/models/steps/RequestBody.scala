/*
 * Models a step's request body as optional form-data, URL-encoded or raw content, converted to and
 * from JSON.
 */
package esri.workflow.models.steps

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json._

object RequestBody {
  /**
   * Jsonx builds both reading and writing from the case class fields.
   */
  implicit val format: Format[RequestBody] = Jsonx.formatCaseClass[RequestBody]
}

case class RequestBody(`formData`: Option[RequestBodyKeyValues],
                       `urlEncoded`: Option[RequestBodyKeyValues],
                       `raw`: Option[RequestRawBody])
