/*
 * Sends evaluate and status requests to a validation service that sits beside a feature service.
 * Before each call it exchanges the caller's token for a federated server token, then parses the
 * JSON reply into one of the EvaluateResponse shapes. evaluate builds the form fields, turns the
 * feature service URL into the evaluate endpoint and posts to it. For async jobs the caller polls
 * checkStatus with a status URL until the status reads "Completed". The companion object joins a
 * base URL and an endpoint path.
 */
package esri.workflow.models.steps.dataQualityRules

import java.net.URL
import javax.inject.Inject

import esri.workflow.models.rest.Location
import esri.workflow.utils.JsonHelpers.JsResultValidator
import esri.workflow.utils.arcgisClient.ArcGISClient
import esri.workflow.utils.PortalTokenHelper
import org.apache.commons.lang3.StringUtils
import play.api.Logger
import play.api.libs.json.Json

import scala.concurrent.{ExecutionContext, Future}

class ValidationServiceClient @Inject() (ws: ArcGISClient, portalTokenHelper: PortalTokenHelper) {
  private val logger: Logger = Logger(this.getClass)

  /**
    * To evaluate edits of a branch version, the following parameters must be specified: (changesinversion=true and gdbVersion=<branch_version>)
    *
    * Performs a POST request to the validation server's evaluate endpoint, derived from the feature server url.
    * Returns an EvaluateAsyncResult when isAsync is true, otherwise an EvaluateResult.
    */
  def evaluate(
    featureServerUrl: String,
    evaluationTypes: Seq[EvaluationType],
    isAsync: Boolean,
    evaluateJobVersionOnly: Boolean,
    maybeLocation: Option[Location],
    maybeVersionName: Option[String],
    token: String
  )(implicit ec: ExecutionContext): Future[EvaluateResponse] = {
    // A location or version name adds its field only when present. With no location and a version
    // of Some("v1"), the map has five keys.
    val formData = (
      Seq(
        "f" -> Seq("json"),
        "evaluationType" -> Seq(Json.toJson(evaluationTypes).toString()),
        "async" -> Seq(isAsync.toString),
        "changesInVersion" -> Seq(evaluateJobVersionOnly.toString)
      ) ++
      maybeLocation.map({ l =>
        "evaluationArea" -> Seq(l.toString)
      }) ++
      maybeVersionName.map({ v =>
        "gdbVersion" -> Seq(v)
      })
    ).toMap

    // Every match of FeatureServer, in any case, is replaced, so .../MyService/featureserver/0
    // becomes .../MyService/ValidationServer/evaluate/0.
    val evaluateUrl = StringUtils.replaceIgnoreCase(featureServerUrl, "FeatureServer", "ValidationServer/evaluate")
    logger.debug(s"Sending form data $formData to the evaluate service url: $evaluateUrl")

    for {
      client <- ws.url(evaluateUrl)
      // The server token is looked up from the feature service URL, not from the rewritten
      // evaluate URL.
      serverToken <- portalTokenHelper.getFederatedServerToken(featureServerUrl, token)
      resp <- client.withQueryStringParameters("token" -> serverToken).post(formData)
    } yield {
      // The reply shape follows the request flag, not the content of the reply.
      if (isAsync){
        JsResultValidator[EvaluateAsyncResult](resp.json.validate[EvaluateAsyncResult]).handleJsError
      } else {
        JsResultValidator[EvaluateResult](resp.json.validate[EvaluateResult]).handleJsError
      }
    }
  }

  /**
    * performs a GET request to get the status of an evaluate validation job
    */
  def checkStatus(
    statusUrl: String,
    token: String
  )(implicit ec: ExecutionContext): Future[EvaluateResponse] = {
    logger.debug(s"Checking validation status for item: $statusUrl")
    for {
      client <- ws.url(statusUrl)
      serverToken <- portalTokenHelper.getFederatedServerToken(statusUrl, token)
      params = Seq("f" -> "json", "token" -> serverToken)
      resp <- client.withQueryStringParameters(params:_*).get()
    } yield {
      logger.debug(s"Check evaluate endpoint response: ${resp.body}")
      try {
        // Only the exact string "Completed" counts as done; any other status is parsed as a status
        // response.
        val isComplete = JsResultValidator[String]((resp.json \ "status").validate[String]).handleJsError.equals("Completed")
        if (isComplete){
          JsResultValidator[EvaluateResult](resp.json.validate[EvaluateResult]).handleJsError
        } else {
          JsResultValidator[EvaluateStatusResponse](resp.json.validate[EvaluateStatusResponse]).handleJsError
        }

      } catch {
        // A parse exception is logged with the URL and rethrown, which fails the returned Future.
        case e: Exception =>
          logger.warn(s"Failed to get the status from the evaluate status url: $statusUrl")
          throw e
      }
    }
  }
}

object ValidationServiceClient {
  private[dataQualityRules] def getUrl(serviceUrl: String, endpoint: String): String = {
    // An empty base gives a root-relative path: getUrl("", "evaluate") is "/evaluate".
    if (serviceUrl.isEmpty) {
      s"/$endpoint"
    } else {
      val serviceUrlWithSlash = if (serviceUrl.endsWith("/")) serviceUrl else s"$serviceUrl/"
      new URL(new URL(serviceUrlWithSlash), endpoint).toString
    }
  }

}
