/*
 * Holds the settings for one web request step (method type, base URL, optional parameters,
 * headers, body, auth, attachment and output values) and converts them to and from Play JSON
 * through one derived format.
 */
package esri.workflow.models.steps

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json._

/**
 * Only requestType and baseUrl must be given, and every other field defaults to None.
 */
case class WebRequestArgs(requestType: RequestType,
                          baseUrl: String,
                          queryParams: Option[Seq[KeyValues]] = None,
                          pathParams: Option[Seq[KeyValues]] = None,
                          headers: Option[Seq[KeyValues]] = None,
                          body: Option[RequestBody] = None,
                          authorization: Option[RequestAuth] = None,
                          attachment:Option[RequestAttachment] = None,
                          outputValues: Option[Seq[KeyValues]] = None)

/**
 * The derived format compiles only if JSON formats for RequestType, KeyValues, RequestBody,
 * RequestAuth and RequestAttachment are in implicit scope.
 */
object WebRequestArgs {
  // Missing optional fields fall back to the constructor defaults when reading
  implicit val format: Format[WebRequestArgs] = Jsonx.formatCaseClass[WebRequestArgs]
}
