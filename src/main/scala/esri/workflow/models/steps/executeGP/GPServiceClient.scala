/*
 * Talks to a geoprocessing REST service through an injected ArcGIS HTTP client, either running a
 * task at once through "execute" or driving an asynchronous job through "submitJob", "jobs/{id}"
 * and "jobs/{id}/cancel". Each request URL is built by the companion getUrl, and a caller token,
 * when present, is swapped for a federated server token and sent with f=json. Output JSON becomes
 * GPResultRaw records, and only boolean, double, long, string and date outputs reach step outputs
 * or are parsed into Scala values. Errors end as failed futures or as None, depending on the
 * method.
 */
package esri.workflow.models.steps.executeGP

import java.net.URL
import java.time.ZonedDateTime
import javax.inject.{Inject, Singleton}

import esri.workflow.WorkflowConstants.GPDataTypes
import esri.workflow.models.steps.StepOutputs
import esri.workflow.utils.JsonHelpers.JsResultValidator
import esri.workflow.utils.PortalTokenHelper
import esri.workflow.utils.arcgisClient.ArcGISClient
import play.api.Logger
import play.api.libs.json.{JsArray, JsObject, JsString, JsValue}
import play.api.libs.ws.{WSRequest, WSResponse}

import scala.concurrent.{ExecutionContext, Future}

/**
 * Holds no mutable state besides the logger, so one shared instance serves every workflow step.
 */
@Singleton
class GPServiceClient @Inject()(ws: ArcGISClient, tokenHelper: PortalTokenHelper) {

  private val logger = Logger(this.getClass)

  /**
   * Filters results for both the execute and submit paths; getResultValueFromRaw parses exactly
   * these five types and maps any other type to None.
   */
  private val supportedDataTypes = Seq(GPDataTypes.GPBoolean, GPDataTypes.GPDouble, GPDataTypes.GPLong, GPDataTypes.GPString, GPDataTypes.GPDate)

  /**
   * Returns the elements of the response's "results" array; if that field is missing or is not an
   * array, the body is logged at warn level and the future fails.
   */
  def executeJob(serviceUrl: String, gpParams: Map[String, String], token: Option[String])(implicit ec: ExecutionContext): Future[Seq[JsValue]] = {

    for {
      client            <- ws.url(GPServiceClient.getUrl(serviceUrl, "execute"))
      // GP parameters are set with withQueryStringParameters before the token step because that
      // call replaces existing parameters, while addTokenToClient appends token and f; doing it
      // the other way round would drop them.
      clientWithParams  = client.withQueryStringParameters(gpParams.toSeq: _*)
      clientWithToken   <- addTokenToClient(clientWithParams, serviceUrl, token)
      resp              <- clientWithToken.get()
    } yield {
      logger.trace(s"Execute GP job response: ${resp.body}")
      (resp.json \ "results").asOpt[JsArray].map(_.value).getOrElse {
        logger.warn(s"Execute GP job response: ${resp.body}")
        throw new Exception("Error retrieving execute GP results")
      }
    }
  }

  /**
   * The response is read as a GPJob; any exception from that validation is logged with the raw
   * body and rethrown, which fails the returned future.
   */
  def submitJob(serviceUrl: String, gpParams: Map[String, String], token: Option[String])(implicit ec: ExecutionContext): Future[GPJob] = {

    for {
      client            <- ws.url(GPServiceClient.getUrl(serviceUrl, "submitJob"))
      clientWithParams  = client.withQueryStringParameters(gpParams.toSeq: _*)
      clientWithToken   <- addTokenToClient(clientWithParams, serviceUrl, token)
      resp              <- clientWithToken.get()
    } yield {
      logger.trace(s"Submit GP job response: ${resp.body}")
      try {
        resp.json.validate[GPJob].handleJsError
      }
      catch {
        case ex: Exception =>
          logger.warn(s"Submit GP job response: ${resp.body}")
          throw ex
      }
    }
  }

  /**
   * Polls the job resource at jobs/{jobId} and reads it as a GPJob in the same way as submitJob.
   */
  def checkStatus(serviceUrl: String, jobId: String, token: Option[String])(implicit ec: ExecutionContext): Future[GPJob] = {

    for {
      client            <- ws.url(GPServiceClient.getUrl(serviceUrl, s"jobs/$jobId"))
      clientWithToken   <- addTokenToClient(client, serviceUrl, token)
      resp              <- clientWithToken.get()
    } yield {
      logger.trace(s"Check Status GP job response: ${resp.body}")
      try {
        resp.json.validate[GPJob].handleJsError
      }
      catch {
        case ex: Exception =>
          logger.warn(s"Check Status GP job response: ${resp.body}")
          throw ex
      }
    }
  }

  /**
   * Cancelling uses the same GET-and-parse pattern on jobs/{jobId}/cancel.
   */
  def cancelJob(serviceUrl: String, jobId: String, token: Option[String])(implicit ec: ExecutionContext): Future[GPJob] = {

    for {
      client            <- ws.url(GPServiceClient.getUrl(serviceUrl, s"jobs/$jobId/cancel"))
      clientWithToken   <- addTokenToClient(client, serviceUrl, token)
      resp              <- clientWithToken.get()
    } yield {
      logger.trace(s"Cancel GP job response: ${resp.body}")
      try {
        resp.json.validate[GPJob].handleJsError
      }
      catch {
        case ex: Exception =>
          logger.warn(s"Check Status GP job response: ${resp.body}")
          throw ex
      }
    }
  }

  /**
   * True only for a 2xx status whose JSON body has no top-level "error" field; a 200 carrying an
   * error object is therefore treated as a failure.
   */
  private def isValidResponse(serviceUrl: String, resp: WSResponse): Boolean = {
    val error = (resp.json \ "error").toOption
    if ((resp.status >= 200 && resp.status < 300) && !error.isDefined) {
      true
    }
    else {
      logger.warn(s"Unable to retrieve output parameters from $serviceUrl. Please check your configuration")
      logger.debug(s"Response from $serviceUrl: status=${resp.status}, error=${error.map(_.toString())}")
      false
    }
  }

  // Retrieve Output Params
  def getSubmitResults(serviceUrl: String, jobId: String, token: Option[String])(implicit ec: ExecutionContext): Future[Option[StepOutputs]] = {

    // Reads the job resource to learn the output parameter names, then fetches each output
    // separately and keeps only supported types; an invalid response or a missing "results" object
    // gives None.
    val gpUrl = GPServiceClient.getUrl(serviceUrl, s"jobs/$jobId")
    logger.trace(s"Retrieving GP output results from $gpUrl")

    for {
      client            <- ws.url(gpUrl)
      // The federated token is obtained once here and reused for every per-parameter request
      // below.
      serverToken       <- token.map(tokenHelper.getFederatedServerToken(serviceUrl, _).map(Some(_))).getOrElse(Future.successful(None))
      clientWithParams  = client.withQueryStringParameters(serverToken.map(v => Seq("token" -> v, "f" -> "json")).getOrElse(Seq("f" -> "json")): _*)
      resp              <- clientWithParams.get()
      gpResults         <- {
        if (!isValidResponse(gpUrl, resp)) Future.successful(None)
        else {
          logger.trace(s"Get GP job result: ${resp.body}")
          val maybeResults = (resp.json \ "results").asOpt[JsObject]
          maybeResults.map(r => {
            // The keys of the "results" object are the output parameter names; an empty object
            // still yields Some of an empty list after the warning.
            val fields = r.fields.map { case (name, _) => name }
            if (fields.isEmpty) logger.warn(s"No output parameters configured for $serviceUrl.")

            val futures = fields map { f => getSubmitResultInternal(serviceUrl, jobId, f, serverToken) }
            // Requests run concurrently; if any one of them fails, the whole sequence and the
            // returned future fail.
            val futureResults = Future.sequence(futures)

            futureResults.map { fieldResults =>
              logger.trace(s"Got GP output results: $fieldResults")

              // flatten drops outputs whose fetch was invalid or lacked a paramName before the
              // type filter runs.
              val supportedTypes = Some(fieldResults.flatten.filter { f => supportedDataTypes.contains(f.dataType) }.map(_.asDefaultStepOutput()))
              logger.trace(s"Returning just the supported field types: $supportedTypes")
              supportedTypes
            }
          }).getOrElse {
            logger.warn(s"Unable to retrieve output parameters from $serviceUrl, results not found. Please check your configuration")
            Future.successful(None)
          }
        }
      }
    }
    yield gpResults.map(_ => StepOutputs(gpResults))
  }

  /**
   * Fetches one output and parses its value by dataType; None covers an invalid response, a
   * missing paramName, an unsupported type or an unparseable value.
   */
  def getSubmitResult(serviceUrl: String, jobId: String, paramName: String, token: Option[String])(implicit ec: ExecutionContext): Future[Option[Any]] = {

    // Get token
    for {
      serverToken   <- token.map(tokenHelper.getFederatedServerToken(serviceUrl, _).map(Some(_))).getOrElse(Future.successful(None))
      rawResult     <- getSubmitResultInternal(serviceUrl, jobId, paramName, serverToken)
    }
    yield rawResult.flatMap(getResultValueFromRaw)
  }

  private def getSubmitResultInternal(serviceUrl: String, jobId: String, paramName: String, serverToken: Option[String])(implicit ec: ExecutionContext): Future[Option[GPResultRaw]] = {

    logger.debug(s"Retrieving GP job result for serviceUrl=$serviceUrl, jobId=$jobId, paramName=$paramName")

    for {
      client          <- ws.url(GPServiceClient.getUrl(serviceUrl, s"jobs/$jobId/results/$paramName"))
      // A fresh request has no parameters yet, so setting them here loses nothing.
      clientWithToken = client.withQueryStringParameters(serverToken.map(t => Seq("token" -> t, "f" -> "json")).getOrElse(Seq("f" -> "json")): _*)
      resp            <- clientWithToken.get()
    } yield {
      // Check for error
      if (!isValidResponse(serviceUrl, resp)) None
      else {
        logger.trace(s"Get GP job result: ${resp.body}")
        getGPResultRaw(resp.json)
      }
    }
  }

  // Execute Output Params
  def getExecuteResults(rawResults: Seq[JsValue]): Option[StepOutputs] = {

    // No HTTP is involved; rawResults are the array elements returned by executeJob.
    val gpResults = rawResults map getGPResultRaw
    logger.trace(s"Got GP output results: $gpResults")

    val supportedTypes = Some(gpResults.flatten.filter { f => supportedDataTypes.contains(f.dataType) }.map(_.asDefaultStepOutput()))
    logger.trace(s"Returning just the supported field types: $supportedTypes")

    // supportedTypes is always Some, so this always returns StepOutputs, even when no output
    // survived the filter.
    supportedTypes.map(_ => StepOutputs(supportedTypes))
  }

  def getExecuteResult(rawResults: Seq[JsValue], parameterName: String): Option[Any] = {
    logger.trace(s"Retrieving result of output parameter $parameterName as step return value")
    // Takes the first element whose paramName matches; elements without a paramName compare as an
    // empty string, but getGPResultRaw then discards them anyway.
    val matchingResult = rawResults.filter(x => (x \ "paramName").asOpt[String].getOrElse("") == parameterName).headOption
    val rawResult = matchingResult.flatMap(getGPResultRaw)
    rawResult.flatMap(getResultValueFromRaw)
  }

  // Utility
  private def getResultValueFromRaw(rawResult: GPResultRaw): Option[Any] = {
    val value = rawResult.value
    // For example, dataType GPLong with value 3.5 fails validate[Long] and gives None plus the
    // warning below, while 3 gives Some(3L).
    val option: Option[Any] = rawResult.dataType match {
      case GPDataTypes.GPBoolean => value.validate[Boolean].asOpt
      case GPDataTypes.GPDouble => value.validate[Double].asOpt
      case GPDataTypes.GPLong => value.validate[Long].asOpt
      case GPDataTypes.GPString => value.validate[String].asOpt
      case GPDataTypes.GPDate => value.validate[ZonedDateTime].asOpt
      case _ => None
    }
    if (option.isEmpty) logger.warn(s"Unable to parse result ${value.getOrElse(JsString(""))} as ${rawResult.dataType}")
    option
  }

  private def getGPResultRaw(rawResult: JsValue): Option[GPResultRaw] = {
    // A missing or non-string dataType defaults to GPString, so such values survive the
    // supported-type filter and are read as strings.
    val dataType  = (rawResult \ "dataType").validate[String].asOpt.getOrElse("GPString")
    val value     = rawResult \ "value"
    val paramName = (rawResult \ "paramName").asOpt[String]

    // Results without a paramName are dropped, since outputs are keyed by name.
    paramName.map(GPResultRaw(_, dataType, value))
  }

  /**
   * f=json is always appended; the token is added only when one was given and the federated
   * exchange succeeds, and a failed exchange fails the returned future.
   */
  private def addTokenToClient(client: WSRequest, serviceUrl: String, token: Option[String])(implicit ec: ExecutionContext): Future[WSRequest] = {
    token.map { t =>
      for {
        serverToken <- tokenHelper.getFederatedServerToken(serviceUrl, t)
      } yield Some(serverToken)
    }
    .getOrElse(Future.successful(None))
    .map { serverToken =>
      client.addQueryStringParameters(serverToken.map(t => Seq("token" -> t, "f" -> "json")).getOrElse(Seq("f" -> "json")): _*)
    }
  }
}

object GPServiceClient {
  /**
   * A trailing slash is forced because URL resolution replaces the last path segment:
   * ".../GPServer/Task" plus "submitJob" would otherwise become ".../GPServer/submitJob" instead
   * of ".../GPServer/Task/submitJob". An empty serviceUrl gives a relative "/endpoint", and a
   * malformed one makes new URL throw.
   */
  private[executeGP] def getUrl(serviceUrl: String, endpoint: String): String = {
    if (serviceUrl.isEmpty) s"/$endpoint"
    else {
      val serviceUrlWithSlash = if (serviceUrl.endsWith("/")) serviceUrl else s"$serviceUrl/"
      new URL(new URL(serviceUrlWithSlash), endpoint).toString
    }
  }
}
