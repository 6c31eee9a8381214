/*
 * Holds a request body as KeyValues entries, read and written as Play JSON.
 */
package esri.workflow.models.steps

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import play.api.libs.json._

object RequestBodyKeyValues {
  /**
   * Jsonx derives this from the fields, so KeyValues needs its own implicit Format.
   */
  implicit val format: Format[RequestBodyKeyValues] = Jsonx.formatCaseClass
}

case class RequestBodyKeyValues(keyValues: Seq[KeyValues])
