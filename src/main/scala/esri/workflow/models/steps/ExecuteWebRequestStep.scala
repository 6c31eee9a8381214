package esri.workflow.models.steps

import akka.actor.Timers
import akka.stream.scaladsl.Source
import com.jayway.jsonpath.spi.json.JsonProvider
import com.jayway.jsonpath.{Configuration, JsonPath}
import esri.workflow.WorkflowConstants.WebRequestContentTypes
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.da.{ConfigDB, Database, JobsDB}
import esri.workflow.models.arcade.{ArcadeParseMode, ArcadeParser}
import esri.workflow.models.da.{DataStoreJob, DataStoreJobAttachmentDescription}
import esri.workflow.models.da.diagram.{DataStoreWorkflowDiagram, DiagramUtils}
import esri.workflow.models.steps.AllowedAction.ValueSet
import esri.workflow.utils.arcgisClient.ArcGISClient
import esri.workflow.utils.security.SanitizeUtil
import esri.workflow.utils.{LatestJobProgressRecords, LicensingUtils, WMXStringUtils, ZonedDateTimeFactory}
import esri.workflow.utils.FutureHelpers._
import net.minidev.json.JSONArray
import org.apache.commons.io.FilenameUtils.{getBaseName, getExtension}
import play.api.libs.json.Json
import play.api.libs.ws.WSAuthScheme.{BASIC, DIGEST}
import play.api.libs.ws._
import play.api.mvc.MultipartFormData.DataPart

import java.time.format.DateTimeFormatter
import java.util
import javax.inject.Inject
import javax.mail.internet.ContentDisposition
import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration._
import scala.util.Try

/**
 * Executes a web request.
 */
class ExecuteWebRequestStep @Inject()(arcadeParser: ArcadeParser,
                                      ws: ArcGISClient,
                                      db: Database,
                                      config: play.api.Configuration,
                                      licenseUtils: LicensingUtils,
                                      stringUtils: WMXStringUtils,
                                      currentTimeFactory: ZonedDateTimeFactory,
                                      sanitizeUtil: SanitizeUtil) extends StepActor with Timers {
  private implicit val executionContext: ExecutionContext = context.dispatcher
  override val logger: play.api.Logger = play.api.Logger(getClass)

  lazy val jobsDB: JobsDB = db.jobsDB
  lazy val configDB: ConfigDB = db.configDB

  /**
   * If the setting is absent, each request times out after one minute. This value is applied
   * through withRequestTimeout below.
   */
  private val timeoutDuration: Duration = config.getOptional[Duration]("wmx.webRequestTimeout").getOrElse(1.minute)

  /**
   * Maximum length of response body to allow in log messages.
   */
  private val maxLogBodyLength = 5000

  // ===================================================
  // Receive messages from parent
  // ===================================================
  override def stepReceive: Receive = {
    // This is the initial message that starts the step
    case StepExecuteMessage(stepExecutionInfo, jsonArgs, _) =>
      logger.debug(s"Json args = $jsonArgs")
      val args = parseArgs[WebRequestArgs](jsonArgs)
      val ctx = RequestContext(stepExecutionInfo.orgInfo.token, stepExecutionInfo.itemId)
      // Capture the sender now, because sender() is only valid while this message is being
      // handled. The futures below reply later, on other threads.
      val replyTo = sender()

      // This is sent before any lookups, so the parent sees the step as running even if the job or
      // diagram lookup fails.
      replyTo ! StepRunningMessage(stepExecutionInfo, ValueSet()) // Send a running message

      // Reports a failure that nothing else here reports (a lookup, the outputs or the attachment),
      // so the step does not stay running. The future stays failed.
      def reportingFailure[T](future: => Future[T]): Future[T] = Try(future).tryToFuture.recover {
        case ex: Throwable =>
          logger.error("Web request step failed", ex)
          replyTo ! StepErrorMessage(stepExecutionInfo, "StepFailed")
          throw ex
      }

      for {
        job: DataStoreJob <- reportingFailure(jobsDB.getJob(stepExecutionInfo.jobId)(ctx))
        jobProgress <- reportingFailure(jobsDB.getLatestJobProgress(stepExecutionInfo.jobId)(ctx))
        diagram <- reportingFailure(configDB.getDiagram(job.diagram, job.diagramVersion)(ctx))

        // Replace URL path params
        url = parseKeyValues(args.pathParams.getOrElse(Seq.empty), ctx, stepExecutionInfo, job, jobProgress, diagram)
          .foldLeft(args.baseUrl)((acc, kv) => acc replace(":" + kv._1, kv._2)) // Replace :key with the provided value
        _ = logger.debug(s"Request URL: $url")

        // Set headers
        headers = parseKeyValues(args.headers.getOrElse(Seq.empty), ctx, stepExecutionInfo, job, jobProgress, diagram)
        _ = logger.debug(s"Request headers: $headers")

        // Set query params
        queryParams = parseKeyValues(args.queryParams.getOrElse(Seq.empty), ctx, stepExecutionInfo, job, jobProgress, diagram)
        _ = logger.debug(s"Request query params: $queryParams")

        // Set authorization
        (headersWithAuth, queryParamsWithAuth) = {
          def applyAuth(auth: RequestAuth) = {
            auth.authorizationType match {
              case RequestAuthType.ApiKey =>
                val (parsedKey, parsedValue, addedTo) = auth.apiKey.map(apiKey => {
                  (parseWithEncryptedSettings(apiKey.key, ctx, stepExecutionInfo, job, jobProgress, diagram),
                    parseWithEncryptedSettings(apiKey.value, ctx, stepExecutionInfo, job, jobProgress, diagram),
                    apiKey.addedTo)
                }).getOrElse({
                  // The error is reported to the parent first. The throw then fails the
                  // for-comprehension, so no request is sent.
                  logger.error(s"Unrecognized authorization configuration: Type=${auth.authorizationType} requires api key")
                  replyTo ! StepErrorMessage(stepExecutionInfo, "InvalidArguments")
                  throw new Exception
                })
                addedTo match {
                  // The key/value pair is appended after the configured pairs, so it does not
                  // replace a same-named entry.
                  case RequestAuthAPIKeyAddedTo.QueryParams => (headers, queryParams ++ Seq(parsedKey -> parsedValue)) // API key in query params
                  case RequestAuthAPIKeyAddedTo.Header => (headers ++ Seq(parsedKey -> parsedValue), queryParams) // API key in header
                }

              // This reads only credentials.token. If credentials or the token is missing, the
              // step ends with InvalidArguments.
              case RequestAuthType.BearerToken =>
                val parsedToken = auth.credentials.flatMap(_.token.map(token => {
                  parseWithEncryptedSettings(token, ctx, stepExecutionInfo, job, jobProgress, diagram)
                })).getOrElse({
                  logger.error(s"Unrecognized authorization configuration: Type=${auth.authorizationType} requires credential token")
                  replyTo ! StepErrorMessage(stepExecutionInfo, "InvalidArguments")
                  throw new Exception
                })
                (headers ++ Seq("Authorization" -> s"Bearer $parsedToken"), queryParams) // Bearer token in authorization header

              // Basic, Digest and NoAuth leave headers and query params untouched. Basic and
              // Digest are applied later through withAuth.
              case _ =>
                (headers, queryParams)
            }
          }

          args.authorization.map(applyAuth).getOrElse({
            // No auth - just return the original headers and query params
            (headers, queryParams)
          })
        }

        (username, password) = args.authorization.map(auth => {
          // Credentials are used only when both username and password are present. A lone username
          // or password becomes (None, None).
          auth.credentials.map(credentials => {
            (credentials.username, credentials.password) match {
              case (Some(username), Some(password)) =>
                (Some(parseWithEncryptedSettings(username, ctx, stepExecutionInfo, job, jobProgress, diagram)),
                  Some(parseWithEncryptedSettings(password, ctx, stepExecutionInfo, job, jobProgress, diagram)))
              case _ => (None, None)
            }
          }).getOrElse((None, None))
        }).getOrElse((None, None))

        client <- ws.url(url)
        // Redirects are followed. Headers and query params include any API key or bearer token
        // added above.
        unAuthedClient = client
          .addHttpHeaders(headersWithAuth: _*)
          .withQueryStringParameters(queryParamsWithAuth: _*)
          .withRequestTimeout(timeoutDuration)
          .withFollowRedirects(true)

        // A missing authorization block is treated as NoAuth.
        authType = args.authorization.map(_.authorizationType).getOrElse(RequestAuthType.NoAuth)

        readyClient = (authType, username, password) match {
          case (RequestAuthType.BasicAuth, Some(username), Some(password)) => unAuthedClient.withAuth(username, password, BASIC) // Basic auth
          case (RequestAuthType.DigestAuth, Some(username), Some(password)) => unAuthedClient.withAuth(username, password, DIGEST) // Digest auth
          // Basic or Digest without both a username and a password is a configuration error.
          case (RequestAuthType.BasicAuth | RequestAuthType.DigestAuth, _, _) =>
            logger.error(s"Unrecognized authorization configuration: Type=$authType requires credential username and password")
            replyTo ! StepErrorMessage(stepExecutionInfo, "InvalidArguments")
            throw new Exception
          // Every other type is sent as is, since any credentials it needs were already placed in
          // headers or query params.
          case (_, _, _) => unAuthedClient // No auth
        }

        // Body precedence: formData, then urlEncoded, then raw. Only the first one present is
        // sent, and any others are ignored.
        respFuture = args.body.map(body => { // Body
          body.formData match {
            case Some(formBody) => // multipart/form-data
              logger.debug(s"Request body (form) before Arcade evaluation:  ${formBody.keyValues}")
              // Each key/value pair becomes its own multipart part, so duplicate keys are all
              // sent.
              val parsedFormBody = parseKeyValues(formBody.keyValues, ctx, stepExecutionInfo, job, jobProgress, diagram, allowDecrypt = true)
                .map(kv => DataPart(kv._1, kv._2))

              new WSRequestHelper(readyClient, replyTo, stepExecutionInfo).callMethod(args.requestType, Source(parsedFormBody.toList))

            case None => body.urlEncoded match {
              case Some(urlBody) => // application/x-www-form-urlencoded
                logger.debug(s"Request body (url-encoded) before Arcade evaluation:  ${urlBody.keyValues}")
                val parsedUrlBody = parseKeyValues(urlBody.keyValues, ctx, stepExecutionInfo, job, jobProgress, diagram, allowDecrypt = true)
                  .toMap[String, String] // Convert from Seq[(String, String)] to Map[String, String].
                new WSRequestHelper(readyClient, replyTo, stepExecutionInfo).callMethod(args.requestType, parsedUrlBody)

              case None => body.raw match {
                case Some(raw) => // Raw
                  val parsedBody = parseWithEncryptedSettings(raw.content, ctx, stepExecutionInfo, job, jobProgress, diagram)
                  raw.contentType match {
                    case WebRequestContentTypes.JSON => // JSON
                      // The JSON is validated after Arcade evaluation, so an expression that
                      // produces invalid JSON also fails here.
                      val parsedJson = try {
                          Json.parse(parsedBody)
                        } catch {
                          case ex: Throwable =>
                            logger.error("Unable to parse JSON")
                            replyTo ! StepErrorMessage(stepExecutionInfo, "WebRequestUnableToParseJSON")
                            throw ex
                        }

                      logger.debug(s"Request body (raw JSON) before Arcade evaluation:  ${raw.content}")
                      new WSRequestHelper(readyClient, replyTo, stepExecutionInfo).callMethod(args.requestType, parsedJson) // Sent as a JsValue

                    case _ => // text/plain, application/xml, application/javascript, etc.
                      logger.debug(s"Request body (raw text) before Arcade evaluation:  ${raw.content}")
                      new WSRequestHelper(readyClient, replyTo, stepExecutionInfo).callMethod(args.requestType, parsedBody) // This requires a string
                  }

                case None => // No request body
                  logger.debug(s"No request body")
                  new WSRequestHelper(readyClient, replyTo, stepExecutionInfo).callMethod(args.requestType, EmptyBody) // No body
              }
            }
          }
        }).getOrElse({
          // No request body
          logger.debug(s"No request body")
          new WSRequestHelper(readyClient, replyTo, stepExecutionInfo).callMethod(args.requestType, EmptyBody) // No body
        })

        // This only reports the failure to the parent. Rethrowing keeps the future failed, so no
        // finished message follows.
        resp <- respFuture.recover {
          case ex: Throwable =>
            logger.error("Unable to execute web request", ex)
            replyTo ! StepErrorMessage(stepExecutionInfo, "WebRequestUnableToExecute")
            throw ex
        }
        // The logged body is cut to maxLogBodyLength characters. The full body is still used for
        // outputs and the attachment.
        _ = logger.debug(s"Response from ${resp.uri}: status=${resp.status}, body=${org.apache.commons.lang3.StringUtils.left(resp.body[String], maxLogBodyLength)}")

        stepOutputs <- reportingFailure {
          // Without an advanced license, no outputs are parsed and no attachment is saved. The
          // step still finishes on the HTTP status.
          if (licenseUtils.hasAdvancedLicense) {
            val outputs = Some(parseOutputs(args.outputValues, resp))
            args.attachment.map(attachment => {
              // Outputs are returned only after the attachment is stored. A failed save fails the
              // whole step future.
              saveResponseAttachment(resp, attachment, diagram, ctx, stepExecutionInfo).map(_ => outputs)
            }).getOrElse(Future.successful(outputs))
          } else {
            Future.successful(None)
          }
        }
      } yield {
        // A non-2xx response is not an error message. The step finishes as STEP_FAILED and still
        // carries its outputs.
        if (resp.status >= 200 && resp.status < 300) {
          replyTo ! StepFinishedMessage(stepExecutionInfo, StepReturnValue.STEP_SUCCESS, stepOutputs)
        } else {
          logger.warn(s"Web request failed")
          replyTo ! StepFinishedMessage(stepExecutionInfo, StepReturnValue.STEP_FAILED, stepOutputs)
        }
      }
  }

  /**
   * Parse arcade expressions in key value pairs.
   *
   * @param keyValues List of key value pairs.
   * @param ctx Request context.
   * @param stepExecutionInfo The current step execution info.
   * @param job The current job.
   * @param jobProgress The latest job progress.
   * @param diagram The current diagram version that the job is running.
   * @param allowDecrypt True to allow the decrypt(...) function for ENCRYPTED settings; false otherwise.
   * @return The key value pairs which have been parsed for arcade expressions.
   */
  private def parseKeyValues(keyValues: Seq[KeyValues], ctx: RequestContext, stepExecutionInfo: StepExecutionInfo, job: DataStoreJob, jobProgress: LatestJobProgressRecords, diagram: DataStoreWorkflowDiagram, allowDecrypt: Boolean = false): Seq[(String, String)] = {
    // Entries with an empty key or that are disabled are dropped. If Arcade evaluation of a value
    // yields nothing, the literal value is sent unchanged. decrypt(...) is refused unless
    // allowDecrypt is true, which makes it off for path params, headers and query params.
    keyValues.filter(kv => kv.key.nonEmpty && kv.isEnabled).map(kv => {
      kv.key -> arcadeParser.parseStrict(ctx, stepExecutionInfo.orgInfo.user, Some(job), jobProgress, Some(stepExecutionInfo.stepId), Some(diagram))(kv.value, ArcadeParseMode.Standard, allowDecrypt).getOrElse(kv.value) // Make sure we can parse any arcade expressions in the value. If we can't, just use the raw value.
    })
  }

  /**
   * Parse arcade expressions for settings that may be ENCRYPTED (headers, body, etc.).
   *
   * @param toParse String to parse.
   * @param ctx Request context.
   * @param stepExecutionInfo The current step execution info.
   * @param job The current job.
   * @param jobProgress The latest job progress.
   * @param diagram The current diagram version that the job is running.
   * @return The settings which have been parsed for arcade expressions.
   */
  private def parseWithEncryptedSettings(toParse: String, ctx: RequestContext, stepExecutionInfo: StepExecutionInfo, job: DataStoreJob, jobProgress: LatestJobProgressRecords, diagram: DataStoreWorkflowDiagram): String = {
    // Unlike parseKeyValues, this always allows decrypt(...). It is used for auth keys, tokens,
    // credentials and raw bodies.
    arcadeParser.parseStrict(ctx, stepExecutionInfo.orgInfo.user, Some(job), jobProgress, Some(stepExecutionInfo.stepId), Some(diagram))(toParse, ArcadeParseMode.Standard, allowDecrypt = true).getOrElse(toParse)
  }

  /**
   * Save an attachment to the web request response.
   *
   * @param response The web request response.
   * @param attachment The requested attachment information.
   * @param diagram The running workflow diagram.
   * @param ctx The current request context.
   * @param stepExecutionInfo The step execution info.
   * @return A future that completes with true once the attachment has been saved.
   */
  private def saveResponseAttachment(response: WSResponse, attachment: RequestAttachment, diagram: DataStoreWorkflowDiagram, ctx: RequestContext, stepExecutionInfo: StepExecutionInfo): Future[Boolean] = {
    val currentUser = stepExecutionInfo.orgInfo.user.username
    val attachmentId = stringUtils.uniqueUUID()
    val attachmentBlobId = Some(stringUtils.uniqueUUID())
    // A custom name with no extension gets ".txt". For example, "report" becomes "report.txt",
    // while "report.pdf" is kept as is.
    val filename = attachment.customName.map(fname => if (getExtension(fname).isEmpty) s"$fname.txt" else fname).getOrElse({ // Make sure the custom filename has an extension. Default to .txt if one is not provided.
      // If the user did not specify a filename, we'll try to get one from the response's Content-Disposition response header
      response.header("Content-Disposition").flatMap(parseFilenameFromContentDispositionHeader).getOrElse({
        // If the response does not have a filename, we'll generate a filename based on the step name and the current date/time
        val stepName = DiagramUtils.findStep(diagram.diagramDetails.steps, stepExecutionInfo.stepId).map(_.name.replaceAll(" ", "_")).getOrElse(stepExecutionInfo.stepId) // Get the step name with spaces replaced by underscores
        // The fallback name looks like "Call_API_yyyyMMdd_HHmmss.txt". The step ID is used if the
        // step is not in the diagram.
        val now = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss").format(currentTimeFactory.now)
        val defaultFilename = s"${stepName}_${now}.txt"
        logger.debug(s"No filename found; assigning default filename: $defaultFilename")
        defaultFilename
      })
    })

    // Remove characters that are invalid in filenames
    val cleanFilename = filename.replaceAll("[\\\\/:*?\"<>|]", "")

    // The alias is the name without its extension. For example, "report.pdf" gives "report".
    val alias = getBaseName(cleanFilename) // Extract the alias from the given filename

    val attachmentDescription = DataStoreJobAttachmentDescription(stepExecutionInfo.jobId, attachmentId, attachmentBlobId, Some(alias), attachment.folder, None, Some(currentUser), Some(currentTimeFactory.now))
    // The size is the byte count of the whole response body, read into memory.
    val fileSize = response.bodyAsBytes.size // Calculate attachment size
    for {
      _ <- jobsDB.addAttachment(attachmentDescription, response.bodyAsSource, cleanFilename, Some(response.contentType), fileSize)(ctx) // Add the attachment
    } yield {
      (attachmentDescription, cleanFilename)
    }
  }.map(_ => true)

  /**
   * Parse outputs from the response.
   *
   * @param maybeOutputs List of optional outputs
   * @param response The web request response.
   * @return Step outputs.
   */
  private def parseOutputs(maybeOutputs: Option[Seq[KeyValues]], response: WSResponse): StepOutputs = {
    val provider: JsonProvider = Configuration.defaultConfiguration().jsonProvider() // Get the default JsonProvider for parsing
    val parsedResponse = provider.parse(response.body) // Parse the response body

    val outputs = maybeOutputs.getOrElse(Seq.empty)
    val parsedOutputs = outputs.map(o => {
      val valueFromBody = try {
        // A JSON null becomes None, so the lookup falls through to the headers.
        val r = Option(JsonPath.read[Any](parsedResponse, o.value)) // Attempt to read the JSON path from the response body
        // Objects and arrays are turned back into JSON text. Scalars use toString, so 5 becomes
        // "5" and true becomes "true".
        val asJson = r.map { // The method above will convert JSON to a LinkedHashMap or JSONArray. Convert this back to JSON before returning the value.
          case l: util.LinkedHashMap[_, _] => provider.toJson(l)
          case m: JSONArray => provider.toJson(m)
          case default => default.toString
        }
        // Encoding is applied only to values taken from the body, not to header values.
        asJson.map(sanitizeUtil.safeEncode)
      } catch {
        // A path that is missing or invalid is not an error. The output then falls back to a
        // header with the same name.
        case ex: Exception =>
          logger.trace(s"Web request output value ${o.key} at path ${o.value} not found in response body", ex)
          None
      }

      val parsedValue = if (valueFromBody.isDefined) {
        valueFromBody
      } else {
        logger.trace(s"Checking headers for output value ${o.key}")
        // The output path string is used as the header name. Repeated header values are joined
        // with commas, for example "a,b".
        response.headers.get(o.value).map(headerValue => headerValue.mkString(",")) // If a value was not found in the body, check the response headers
      }

      if (parsedValue.isDefined) {
        logger.debug(s"Web request output value ${o.key} = $parsedValue")
      } else {
        logger.debug(s"Web request output value ${o.key} at path ${o.value} not found in response or headers")
      }

      // Every configured output is emitted, even when its value is None.
      DefaultStepOutput(parsedValue, Some(o.key), None, Some(true))
    })

    // Status is appended last and is always present, even with no configured outputs. For example,
    // "404".
    val statusOutput = DefaultStepOutput(Some(response.status.toString), Some("Status"), None, None) // Include the HTTP status in the outputs
    StepOutputs(Some(parsedOutputs :+ statusOutput))
  }

  /**
   * If the provided Content-Disposition header includes a filename, extract it.
   *
   * @param header The Content-Disposition header.
   * @return The filename from the Content-Disposition header if given; None otherwise.
   */
  def parseFilenameFromContentDispositionHeader(header: String): Option[String] = {
    val cd = new ContentDisposition(header)
    val givenFilename = cd.getParameter("filename")
    // isEmpty treats both a missing parameter (null) and "" as no filename.
    if (org.apache.commons.lang3.StringUtils.isEmpty(givenFilename)) {
      None
    } else {
      logger.debug(s"Response has given filename: $givenFilename")
      Some(givenFilename)
    }
  }

  /**
   * Simple helper class for calling a web method.
   *
   * @param client The WS client.
   * @param replyTo The actor to notify if the request cannot be executed.
   * @param stepExecutionInfo The current step execution info.
   */
  private class WSRequestHelper(client: WSRequest, replyTo: akka.actor.ActorRef, stepExecutionInfo: StepExecutionInfo) {
    /**
     * Overload for multipart bodies. GET, DELETE, HEAD and OPTIONS ignore the body.
     */
    def callMethod[T](methodEnum: RequestType, body: Source[DataPart, _]): Future[WSResponse] = {
      try {
        methodEnum match {
          case RequestType.GET => client.get()
          case RequestType.POST => client.post(body)
          case RequestType.PUT => client.put(body)
          case RequestType.DELETE => client.delete()
          case RequestType.HEAD => client.head()
          case RequestType.PATCH => client.patch(body)
          case RequestType.OPTIONS => client.options()
        }
      } catch {
        // This only catches exceptions thrown while building the request. Failures of the returned
        // future are handled by the recover in stepReceive.
        case ex: Throwable =>
          logger.error("Unable to execute web request", ex)
          replyTo ! StepErrorMessage(stepExecutionInfo, "WebRequestUnableToExecute")
          throw ex
      }
    }

    /**
     * Overload for any body with a BodyWritable, such as a Map, JsValue, String or EmptyBody. The
     * same methods ignore the body here.
     */
    def callMethod[T](methodEnum: RequestType, body: T)(implicit bodyWritable: BodyWritable[T]): Future[WSResponse] = {
      try {
        methodEnum match {
          case RequestType.GET => client.get()
          case RequestType.POST => client.post(body)
          case RequestType.PUT => client.put(body)
          case RequestType.DELETE => client.delete()
          case RequestType.HEAD => client.head()
          case RequestType.PATCH => client.patch(body)
          case RequestType.OPTIONS => client.options()
        }
      } catch {
        case ex: Throwable =>
          logger.error("Unable to execute web request", ex)
          replyTo ! StepErrorMessage(stepExecutionInfo, "WebRequestUnableToExecute")
          throw ex
      }
    }
  }
}
