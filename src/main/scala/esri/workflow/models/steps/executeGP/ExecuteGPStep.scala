/*
 * Runs a geoprocessing (GP) service as a workflow step actor and replies with running, finished,
 * error or cancelled step messages. Execute and info-received messages go through parseArguments,
 * which evaluates each parameter's value as an Arcade expression. They then pass to
 * runJobWithLongLivedToken and runJob, which submits an asynchronous job or executes a synchronous
 * one and falls back to the other kind on failure. Asynchronous jobs are polled by evaluateStatus,
 * which schedules GPCheckStatusMessageNoSender on the shared TimerService under a per-step key and
 * removes that key once the job ends. Errors already reported to the sender are raised as
 * ErrorReturnedException, which the recover blocks swallow so no second error is sent.
 */
package esri.workflow.models.steps.executeGP

import javax.inject.Inject

import akka.actor.{ActorRef, Props}
import esri.workflow.WorkflowConstants.{StepTypes => WorkflowStepTypes}
import esri.workflow.actors.{BasePropertyDetails, ExecuteGPStepInfoRequiredNotificationMessage, PropertyResponseStepInfo, StepResponseMessage}
import esri.workflow.da.{Database, JobsDB}
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.exceptions.WorkflowException
import esri.workflow.models.arcade.ArcadeParser
import esri.workflow.models.portal.OrgInfo
import esri.workflow.models.rest.DataType
import esri.workflow.models.rest.diagram.ExecutionType
import esri.workflow.models.steps._
import esri.workflow.utils.JsonHelpers._
import esri.workflow.utils.distributed.TimerService
import esri.workflow.utils.{JobProgressRecordUtils, PortalTokenHelper}
import play.api.libs.json.{JsNull, JsObject, JsValue, Json}

import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration.DurationInt

/**
  * Execute a Geoprocessing service either synchronously or asynchronously
  *
  */
object ExecuteGPStep {
  val props: Props = Props[ExecuteGPStep]

  /**
   * Keys looked up in the step arguments; url, attachLog, executionType and isSecure hold their
   * setting in a "value" field, stepReturnValue in a "name" field, and
   * geoprocessingServiceParameters holds an object of GP parameters.
   */
  object ExpectedArgs {
    val url = "geoprocessingServiceUrl"
    val attachLog = "jobAttachLog"
    val stepReturnValue = "stepReturnValue"
    val executiontype = "executionType"
    val isSecure = "isSecure"
    val geoprocessingServiceParameters = "geoprocessingServiceParameters"
    val jobId = "jobId"
  }

  /**
    * Structure to hold execute GP arguments
    *
    * @param url             the URL of the geoprocessing service
    * @param stepReturnValue returns a step return value with this name
    */
  case class ExecuteGPArgs(url: String,
                           attachLog: Boolean,
                           stepReturnValue: Option[String],
                           secure: Boolean,
                           token: Option[String]
                          )

  /**
   * Poll request handed to TimerService; it carries everything evaluateStatus needs, so a poll
   * never re-reads step arguments. withSender produces the message matched in stepReceive, adding
   * the actor that must get the step result.
   */
  final case class GPCheckStatusMessageNoSender(stepExecutionInfo: StepExecutionInfo,
                                                url: String,
                                                gpJobId: String,
                                                attachLog: Boolean,
                                                stepReturnValue: Option[String],
                                                token: Option[String]
                                               ) extends CheckStatusMessage {

    override def withSender(originalSender: ActorRef): GPCheckStatusMessageWithSender =
      GPCheckStatusMessageWithSender(stepExecutionInfo, url, gpJobId, attachLog, stepReturnValue, token, originalSender)
  }

  /**
   * originalSender, not whoever delivers the poll, receives the final step message.
   */
  final case class GPCheckStatusMessageWithSender(stepExecutionInfo: StepExecutionInfo,
                                                  url: String,
                                                  gpJobId: String,
                                                  attachLog: Boolean,
                                                  stepReturnValue: Option[String],
                                                  token: Option[String],
                                                  originalSender: ActorRef
                                                 ) extends CheckStatusMessageWithSender

}

/**
 * gpClient performs the submit, execute, status, cancel and result calls; timerService holds the
 * poll timers keyed per step.
 */
class ExecuteGPStep @Inject()(gpClient: GPServiceClient,
                              db: Database,
                              arcadeParser: ArcadeParser,
                              timerService: TimerService,
                              jobProgressRecordUtils: JobProgressRecordUtils,
                              portalTokenHelper: PortalTokenHelper
                             ) extends StepActor {

  import ExecuteGPStep._

  /**
   * Future callbacks run on this dispatcher outside message handling, so sender() must be captured
   * into replyTo before any Future starts; sender() is not valid inside those callbacks.
   */
  private implicit val executionContext: ExecutionContext = context.dispatcher

  val logger = play.api.Logger(getClass)

  /**
   * Lazy, so db.jobsDB is first read on first use.
   */
  private lazy val jobsDB: JobsDB = db.jobsDB
  private lazy val configDB = db.configDB

  /**
   * Replies InvalidArguments, then throws; the Nothing result lets it sit in getOrElse. Inside a
   * Future the throw fails it with ErrorReturnedException, which the callers' recover blocks
   * swallow because the reply has already gone out.
   */
  private def missingRequiredProperty(stepExecutionInfo: StepExecutionInfo, propName: String, replyTo: ActorRef) = {
    replyTo ! StepErrorMessage(stepExecutionInfo, "InvalidArguments")
    throw ErrorReturnedException()
  }

  /**
   * The parser comes from getArcadeParser asynchronously. Each parameter with a non-null value is
   * parsed, and a None result keeps the original text. Example: {"value":"x","visible":true} with
   * parse("x") = Some("y") becomes {"value":"y","visible":true}; other fields are kept because
   * only "value" is replaced.
   */
  private def parseArguments(stepExecutionInfo: StepExecutionInfo, argMap: Map[String, JsValue]): Future[Map[String, JsValue]] = {
    getArcadeParser(arcadeParser, jobsDB, configDB, stepExecutionInfo).map { parse =>

      val parseredArgMap = argMap.mapValues { v =>
        getValue(v) match {
          case Some(value) =>
            val parsedValue = parse(value).getOrElse(value)
            (v.as[JsObject] ++ Json.obj("value" -> parsedValue)).as[JsValue]
          // Parameters with no value, or a null value, pass through unchanged.
          case _ => v
        }
      }
      parseredArgMap
    }
  }

  /**
   * Used for stop and refresh, where step arguments arrive again; it reads the same keys as
   * runJob, but the token is the current orgInfo token. It runs on the actor thread, so a missing
   * url replies to the current sender() and throws straight into the caller.
   */
  private def buildUrlParameters(stepExecutionInfo: StepExecutionInfo, argMap: JsObject) = {
    val url = (argMap \ ExpectedArgs.url).toOption.map(_ \ "value").map(_.as[String]).getOrElse(missingRequiredProperty(stepExecutionInfo, ExpectedArgs.url, sender()))
    val attachLog = (argMap \ ExpectedArgs.attachLog).toOption.flatMap(x => (x \ "value").asOpt[Boolean]).getOrElse(false)
    val stepReturnValue: Option[String] = (argMap \ ExpectedArgs.stepReturnValue).toOption.flatMap(x => (x \ "name").asOpt[String])
    val secure = (argMap \ ExpectedArgs.isSecure).toOption.flatMap(x => (x \ "value").asOpt[Boolean]).getOrElse(false)
    // A token is sent only when isSecure is true; otherwise GP calls get None.
    val token = if (secure) Some(stepExecutionInfo.orgInfo.token) else None
    UrlParameters(url, attachLog, stepReturnValue, secure, token)
  }

  def stepReceive: PartialFunction[Any, Unit] = {
    // Runs straight away, or first asks for visible parameters (see executeInternal).
    case StepExecuteMessage(stepExecutionInfo, Some(args: JsObject), stepHelp) =>
      logger.trace(s"Running GP service with args = $args")
      executeInternal(stepExecutionInfo, args, stepHelp, sender())

    // A partial request only reports the step as running with Cancel allowed and no property
    // details; a full request takes the same path as execute.
    case GetInfoRequiredMessage(stepExecutionInfo, Some(args: JsObject), stepHelp, isPartial) =>
      isPartial match {
        case true =>
          val msg = ExecuteGPStepInfoRequiredNotificationMessage(stepExecutionInfo.jobId, stepExecutionInfo.stepId, "StepRunning", AllowedAction.ValueSet(AllowedAction.Cancel), stepHelp.helpText, Seq())
          sender ! StepInfoRequiredMessage(stepExecutionInfo, msg)
        case false =>
          executeInternal(stepExecutionInfo, args, stepHelp, sender())
      }

    // With no arguments, nothing runs and the step fails with InvalidArguments.
    case StepExecuteMessage(stepExecutionInfo, None, _) =>
      logger.error(s"Tried to run GP step with no arguments")
      sender ! StepErrorMessage(stepExecutionInfo, "InvalidArguments")

    // Handles values the user supplied for visible parameters. Parameters are parsed again and the
    // responses override them by identifier.
    case StepInfoReceivedMessage(stepExecutionInfo, stepResponse: StepResponseMessage, Some(args: JsObject)) =>
      logger.trace(s"Got execute GP parameters for step ${stepExecutionInfo.stepId} on job ${stepExecutionInfo.jobId}: $stepResponse")
      val replyTo = sender()

      val argMap = Map(args.value.toSeq: _*)
      // The argument object must contain geoprocessingServiceParameters; otherwise the map lookup
      // throws here, before any Future starts.
      val gpArgMapUnParsed = Map(argMap(ExpectedArgs.geoprocessingServiceParameters).as[Map[String, JsValue]].toSeq: _*)

      parseArguments(stepExecutionInfo, gpArgMapUnParsed).flatMap { gpArgMap =>

        val gpParameterOverrideResponse = stepResponse match {
          case response: PropertyResponseStepInfo =>
            // Builds identifier → Option[String]. Example: a response for "Distance" with
            // Some("5") replaces that parameter's parsed value, while one with None drops it from
            // the request (see runJob).
            val idToValueMapping = response.propertyResponses.map { x => x.identifier -> x.value }
            Map(idToValueMapping: _*)
          case x =>
            logger.trace(s"Received $x instead")
            // Any other response type is an error; the throw is swallowed by the recover below.
            replyTo ! StepErrorMessage(stepExecutionInfo, "InvalidResponse")
            throw ErrorReturnedException()
        }

        runJobWithLongLivedToken(stepExecutionInfo, argMap, gpArgMap, gpParameterOverrideResponse, replyTo = replyTo)

      }.recover {
        case e: ErrorReturnedException => ; //Eat this - we already handled it
        case e: Exception =>
          sendRunJobFailedError(stepExecutionInfo, e, replyTo)
      }

    // Periodic poll. forceSetTimer = true is passed here but not on the first evaluation after
    // submit.
    case GPCheckStatusMessageWithSender(stepExecutionInfo, url, gpJobId, attachLog, stepReturnValue, token, originalSender) =>
      gpClient.checkStatus(url, gpJobId, token).map { gpJob =>
        evaluateStatus(stepExecutionInfo, url, gpJob, attachLog, stepReturnValue, token, originalSender, forceSetTimer = true)
      }.recover { case x: Throwable =>
        logger.error(s"Parsing job failed: ${x.getMessage} ")

        // A failed status call, or a failure while evaluating it, ends the step with
        // GPJobStatusFailure.
        originalSender ! StepErrorMessage(stepExecutionInfo, "GPJobStatusFailure")
      }

    // jobId here is the GP job id passed to cancelJob. The returned status is evaluated with a
    // 2-second wait, so a cancel still in progress is polled again quickly.
    case StepStopMessage(stepExecutionInfo, Some(args: JsObject), Some(jobId: String)) =>
      val urlParameters = buildUrlParameters(stepExecutionInfo, args)
      logger.trace(s"Cancelling GP service ${urlParameters.url} - job $jobId")
      val replyTo = sender()

      gpClient.cancelJob(urlParameters.url, jobId, urlParameters.token).map { gpJob =>
        evaluateStatus(stepExecutionInfo, urlParameters.url, gpJob, urlParameters.attachLog, urlParameters.stepReturnValue, urlParameters.token, replyTo, waitDuration = 2.seconds)
      }.recover { case x: Throwable =>
        logger.error(s"Parsing job failed: ${x.getMessage} ")

        // If the cancel call fails, the step is still reported as cancelled.
        replyTo ! StepCancelledMessage(stepExecutionInfo)
      }

    case StepRefreshMessage(stepExecutionInfo, args) =>
      val replyTo = sender()
      val timerKey = TimerService.generateTimerKey(stepExecutionInfo)

      // Rebuilds and schedules a poll only when no timer exists for the step, so an active poll is
      // never duplicated.
      if (!timerService.containsKey(timerKey)) {
        rebuildStatusCheckMessage(stepExecutionInfo, args, replyTo).map {
          timerService.scheduleStatusCheck(timerKey, WorkflowStepTypes.GPService, _)
        }
      }
  }

  /**
   * String values are returned as they are, and other JSON values as their JSON text. Example:
   * {"value":"abc"} → Some("abc"), {"value":5} → Some("5"), {"value":{"a":1}} → Some("{\"a\":1}"),
   * null or missing → None.
   */
  private def getValue(v: JsValue): Option[String] = (v \ "value").toOption.flatMap {
    case JsNull => None
    case j => j.asOpt[String] match {
      case Some(s) => Some(s)
      case _ => Some(j.toString())
    }
  }

  /**
   * Either pauses the step to collect visible parameters or runs the job at once.
   */
  private def executeInternal(stepExecutionInfo: StepExecutionInfo, args: JsObject, stepHelp: StepHelp =
  StepHelp(None, None), replyTo: ActorRef) = {
    val argMap = Map(args.value.toSeq: _*)
    val gpArgMapUnParsed = Map(argMap(ExpectedArgs.geoprocessingServiceParameters).as[Map[String, JsValue]].toSeq: _*)

    parseArguments(stepExecutionInfo, gpArgMapUnParsed).flatMap { gpArgMap =>

      // A parameter counts as visible only when "visible" is true; a missing flag means hidden.
      val visibleParams = gpArgMap.filter { case (_, v) => (v \ "visible").asOpt[Boolean].getOrElse(false) }
      if (visibleParams.nonEmpty) {
        logger.trace(s"GP step has parameters set to visible: ${visibleParams.mkString(",")}")

        // Missing fields default as follows: displayName to the key, required to false, value to
        // "", dataType to String, order to 999.
        val visibleParamDetails = visibleParams.map { case (k, v) =>
          BasePropertyDetails(
            k,
            (v \ "displayName").asOpt[String].getOrElse(k),
            (v \ "required").asOpt[Boolean].getOrElse(false),
            getValue(v).getOrElse(""),
            (v \ "dataType").asOpt[DataType].getOrElse(DataType.String),
            (v \ "order").asOpt[Int].getOrElse(999)
          )
        }

        val msg = ExecuteGPStepInfoRequiredNotificationMessage(stepExecutionInfo.jobId, stepExecutionInfo.stepId, "StepRunning", AllowedAction.ValueSet(AllowedAction.Cancel), stepHelp.helpText, visibleParamDetails.toSeq)
        replyTo ! StepInfoRequiredMessage(stepExecutionInfo, msg)
        // Nothing runs now; the job starts when a matching StepInfoReceivedMessage arrives.
        Future.successful(())
      } else {
        runJobWithLongLivedToken(stepExecutionInfo, argMap, gpArgMap, replyTo = replyTo)
      }
    }.recover {
      // Other exceptions, including failures from the token request, become GPJobSubmissionFailed.
      case e: ErrorReturnedException => ; //Eat this - we already handled it
      case e: Exception =>
        sendRunJobFailedError(stepExecutionInfo, e, replyTo)
    }
  }

  /**
   * Swaps in a long-lived token for secure services so long-running jobs and later polls can
   * authenticate, then delegates to runJob.
   */
  private def runJobWithLongLivedToken(stepExecutionInfo: StepExecutionInfo,
                                       argMap: Map[String, JsValue],
                                       gpArgMap: Map[String, JsValue],
                                       gpArgMapValueOverrides: Map[String, Option[String]] = Map(),
                                       replyTo: ActorRef) = {

    //get token to send to the long-running service and set this on the stepExecutionInfo
    val secure = argMap.get(ExpectedArgs.isSecure).flatMap(x => (x \ "value").asOpt[Boolean]).getOrElse(false)

    val token: Future[Option[String]] = if (secure) {
      logger.debug("Getting long-lived token")
      // A failed token request fails the returned Future, so the caller's recover reports
      // GPJobSubmissionFailed.
      portalTokenHelper.getLongLivedToken(stepExecutionInfo.orgInfo.token).map(Some(_))
    } else {
      Future.successful(None)
    }

    token.map(token => {
      val newStepExecutionInfo = token.map(t => {
        logger.debug("Replacing original token with long-lived token")
        val orgInfo = stepExecutionInfo.orgInfo
        // The long-lived token takes the token slot, and the original token is kept as
        // originalToken. runJob reads orgInfo.token, so the GP calls and all later status checks use
        // the long-lived token.
        val newOrgInfo = orgInfo.copy(token = t, originalToken = Some(orgInfo.token))
        stepExecutionInfo.copy(orgInfo = newOrgInfo)
      }).getOrElse(stepExecutionInfo)
      (token, newStepExecutionInfo)
    }).flatMap { case (_, newStepExecutionInfo) =>
      // runJob's result is discarded; only completion or failure matters to the callers.
      runJob(newStepExecutionInfo, argMap, gpArgMap, gpArgMapValueOverrides, replyTo).map(resp => ())
    }

  }

  private def runJob(stepExecutionInfo: StepExecutionInfo,
                     argMap: Map[String, JsValue],
                     gpArgMap: Map[String, JsValue],
                     gpArgMapValueOverrides: Map[String, Option[String]] = Map(),
                     replyTo: ActorRef): Future[Unit] = {
    // url must be present and not blank; "  " also triggers missingRequiredProperty.
    val maybeUrl: Option[String] = argMap.get(ExpectedArgs.url).flatMap(x => (x \ "value").asOpt[String])
    val url = maybeUrl.getOrElse(missingRequiredProperty(stepExecutionInfo, ExpectedArgs.url, replyTo))
    if (url.trim.isEmpty) missingRequiredProperty(stepExecutionInfo, ExpectedArgs.url, replyTo)

    val attachLog = argMap.get(ExpectedArgs.attachLog).flatMap(x => (x \ "value").asOpt[Boolean]).getOrElse(false)
    val stepReturnValue: Option[String] = argMap.get(ExpectedArgs.stepReturnValue).flatMap(x => (x \ "name").asOpt[String])
    // A missing or unreadable executionType runs asynchronously.
    val executionType = argMap.get(ExpectedArgs.executiontype).flatMap(x => (x \ "value").asOpt[ExecutionType]).getOrElse(ExecutionType.esriExecutionTypeAsynchronous)

    val secure = argMap.get(ExpectedArgs.isSecure).flatMap(x => (x \ "value").asOpt[Boolean]).getOrElse(false)
    val token = if (secure) Some(stepExecutionInfo.orgInfo.token) else None

    // An override wins whenever its key exists, even as None, and parameters without a usable
    // value are dropped. Example: gpArgMap {A:"1", B:null} with overrides {A:Some("2")} gives
    // {A:"2"}; an override whose key is not in gpArgMap is ignored.
    val gpParams = gpArgMap.flatMap { case (k, v) => gpArgMapValueOverrides.getOrElse(k, getValue(v)).map(k -> _) }
    logger.debug(s"Running GP tool $url with parameters $gpParams")

    // If the chosen mode fails, the other one is tried once; if both fail, the step ends with
    // GPJobSubmissionFailed.
    executionType match {
      case ExecutionType.esriExecutionTypeAsynchronous =>
        submitJob(url, gpParams, token, stepExecutionInfo, attachLog, stepReturnValue, replyTo) recover { case e: Exception =>
          logger.debug(s"Retrying as synchronous GP service (execute)", e)
          executeJob(url, gpParams, token, stepExecutionInfo, stepReturnValue, replyTo).recover { case e: Exception =>
            sendRunJobFailedError(stepExecutionInfo, e, replyTo)
          }
        }

      case ExecutionType.esriExecutionTypeSynchronous =>
        executeJob(url, gpParams, token, stepExecutionInfo, stepReturnValue, replyTo) recover { case e: Exception =>
          logger.debug(s"Retrying as asynchronous GP service (submit)", e)
          submitJob(url, gpParams, token, stepExecutionInfo, attachLog, stepReturnValue, replyTo).recover {
            case e: Exception =>
              sendRunJobFailedError(stepExecutionInfo, e, replyTo)
          }
        }
    }
  }

  private def submitJob(url: String,
                        gpParams: Map[String, String],
                        token: Option[String],
                        stepExecutionInfo: StepExecutionInfo,
                        attachLog: Boolean,
                        stepReturnValue: Option[String],
                        replyTo: ActorRef): Future[Unit] = {
    gpClient.submitJob(url, gpParams, token).map { gpJob =>
      // Reports running with Cancel and Refresh allowed and the GP job id, then evaluates the
      // first status straight away, since the job may already have finished.
      replyTo ! StepRunningMessage(stepExecutionInfo, AllowedAction.ValueSet(AllowedAction.Cancel, AllowedAction.Refresh), Some(gpJob.jobId))
      evaluateStatus(stepExecutionInfo, url, gpJob, attachLog, stepReturnValue, token, replyTo)
    }
  }

  private def executeJob(url: String,
                         gpParams: Map[String, String],
                         token: Option[String],
                         stepExecutionInfo: StepExecutionInfo,
                         stepReturnValue: Option[String],
                         replyTo: ActorRef): Future[Unit] = {
    // The synchronous call offers no actions while running.
    replyTo ! StepRunningMessage(stepExecutionInfo, AllowedAction.ValueSet())
    gpClient.executeJob(url, gpParams, token).map { rawResults =>
      // The outputs are read from the raw results; None ends the step with InvalidGPOutput.
      val outputResults = gpClient.getExecuteResults(rawResults)
      logger.debug(s"Step results = $outputResults")

      // The return value comes from the named output. Without one, STEP_SUCCESS is used, and
      // StepOutputs records whether a named result was found.
      val result = stepReturnValue.flatMap(gpClient.getExecuteResult(rawResults, _))
      logger.debug(s"Step return value = $result")

      if (outputResults.isEmpty) replyTo ! StepErrorMessage(stepExecutionInfo, "InvalidGPOutput")
      else replyTo ! StepFinishedMessage(stepExecutionInfo, result.getOrElse(StepReturnValue.STEP_SUCCESS), Some(StepOutputs(outputResults.get.outputs, None, Some(result.isDefined))))
    }
  }

  /**
   * Maps a GP job status to a step message. Every final state removes the step's timer, and any
   * other state schedules a new poll after waitDuration.
   */
  private def evaluateStatus(stepExecutionInfo: StepExecutionInfo,
                             url: String,
                             gpJob: GPJob,
                             attachLog: Boolean,
                             stepReturnValue: Option[String],
                             token: Option[String],
                             originalSender: ActorRef,
                             waitDuration: scala.concurrent.duration.FiniteDuration = 10.seconds,
                             forceSetTimer: Boolean = false) {
    val timerKey = TimerService.generateTimerKey(stepExecutionInfo)

    gpJob.jobStatus match {

      // Failed and timed-out jobs both end the step with GPJobFailed.
      case GPJobStatus.esriJobFailed | GPJobStatus.esriJobTimedOut =>
        logger.debug(s"GP job ${gpJob.jobId} is ${gpJob.jobStatus}. Messages = \n${gpJob.messages.map(msg => s"${msg.`type`}: ${msg.description}").mkString("\n")}")
        originalSender ! StepErrorMessage(stepExecutionInfo, "GPJobFailed")
        timerService.removeTimer(timerKey)

      case GPJobStatus.esriJobCancelled =>
        logger.debug(s"GP job ${gpJob.jobId} is ${gpJob.jobStatus}. Messages = \n${gpJob.messages.map(msg => s"${msg.`type`}: ${msg.description}").mkString("\n")}")
        originalSender ! StepCancelledMessage(stepExecutionInfo)
        timerService.removeTimer(timerKey)

      case GPJobStatus.esriJobSucceeded =>
        logger.debug(s"GP job ${gpJob.jobId} is ${gpJob.jobStatus}. Messages = \n${gpJob.messages.map(msg => s"${msg.`type`}: ${msg.description}").mkString("\n")}")
        // The named return value is fetched first, then all outputs. The timer is removed only
        // after the outputs have been fetched, or when fetching fails.
        stepReturnValue.map { parameterName =>
          logger.trace(s"Retrieving result of output parameter $parameterName as step return value")
          // With no stepReturnValue configured, the result is None and STEP_SUCCESS is used later.
          gpClient.getSubmitResult(url, gpJob.jobId, parameterName, token)
        }.getOrElse(Future.successful(None)).flatMap { result =>
          gpClient.getSubmitResults(url, gpJob.jobId, token).map { outputResults =>
            if (outputResults.isEmpty) originalSender ! StepErrorMessage(stepExecutionInfo, "InvalidGPOutput")
            else originalSender ! StepFinishedMessage(stepExecutionInfo, result.getOrElse(StepReturnValue.STEP_SUCCESS), Some(StepOutputs(outputResults.get.outputs, None, Some(result.isDefined))))
            timerService.removeTimer(timerKey)
          }
        }.recover { case x: Throwable =>
          logger.error(s"Retrieving GP job results failed: ${x.getMessage} ")
          originalSender ! StepErrorMessage(stepExecutionInfo, "InvalidGPOutput")
          timerService.removeTimer(timerKey)
        }

      // Any state that is not final, such as submitted or executing, keeps polling. The message
      // carries no sender, so the reply target is attached later through withSender.
      case _ =>
        logger.trace(s"GP job ${gpJob.jobId} is ${gpJob.jobStatus}. Checking again in 10s")
        timerService.scheduleStatusCheck(timerKey, WorkflowStepTypes.GPService, GPCheckStatusMessageNoSender(stepExecutionInfo, url, gpJob.jobId, attachLog, stepReturnValue, token), waitDuration, forceSetTimer)
    }
  }

  private def rebuildStatusCheckMessage(stepExecutionInfo: StepExecutionInfo, maybeArgs: Option[JsObject], recipient: ActorRef): Future[GPCheckStatusMessageNoSender] = {
    // Missing arguments throw right away in the caller, before any Future is created.
    val args = maybeArgs.getOrElse(throw new WorkflowException("No Args to rebuild status message"))
    logger.debug(s"Arguments: $maybeArgs")

    val urlParameters = buildUrlParameters(stepExecutionInfo, args)

    // getLatestJobProgress reads this implicit context, built from the org token and item id.
    implicit val ctx = RequestContext(stepExecutionInfo.orgInfo.token, stepExecutionInfo.itemId)
    jobsDB.getLatestJobProgress(stepExecutionInfo.jobId).map { latest =>
      // If the step has no current progress record, the returned Future fails with
      // WorkflowException.
      val jobProgressRecord = jobProgressRecordUtils.getCurrentStepRecord(latest, stepExecutionInfo.stepId).getOrElse(throw new WorkflowException(s"Could not get latest job progress record for step ${
        stepExecutionInfo.stepId
      }"))

      logger.debug(s"Latest job progress records: $latest")
      logger.debug(s"Using jpr: $jobProgressRecord")
      // stepDetails is a JSON string whose "details" string is the GP job id; for example
      // {"details":"j1"} yields "j1". A missing record detail throws WorkflowException.
      val gpJobId = jobProgressRecord.stepDetails.map(details => Json.parse(details)).map(jsonDetails => {
        (jsonDetails \ "details").validate[String].handleJsError
      }).getOrElse(throw new WorkflowException("Unable to get GP jobId from step details"))
      logger.debug(s"GP job id: $gpJobId")

      GPCheckStatusMessageNoSender(stepExecutionInfo, urlParameters.url, gpJobId, urlParameters.attachLog, urlParameters.stepReturnValue, urlParameters.token)
    }
  }

  /**
   * Logs the message at error level and the stack trace only at debug, then fails the step with
   * GPJobSubmissionFailed.
   */
  private def sendRunJobFailedError(stepExecutionInfo: StepExecutionInfo, e: Exception, replyTo: ActorRef): Unit = {
    logger.error(s"Submitting job failed: ${e.getMessage} ")
    logger.debug(s"Submitting job failed. Details:", e)

    replyTo ! StepErrorMessage(stepExecutionInfo, "GPJobSubmissionFailed")
  }

  /**
   * Holds the values built by buildUrlParameters for stop and refresh.
   */
  case class UrlParameters(url: String, attachLog: Boolean,
                           stepReturnValue: Option[String], secure: Boolean, token: Option[String])

  /**
   * Marker meaning "error already sent to the requester"; recover blocks swallow it instead of
   * replying again.
   */
  case class ErrorReturnedException() extends Exception

}
