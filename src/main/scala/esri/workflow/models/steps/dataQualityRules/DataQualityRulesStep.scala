/*
 * Runs a workflow step that submits data quality evaluations to a validation service, one per data
 * source item, and reports the combined error count, success flag and moment as step outputs. The
 * actor chains asynchronous stages by sending itself messages: StepExecuteMessage swaps in a
 * long-lived token, EvaluateInternalExecute runs evaluate, and EvaluateInternalResults either
 * finishes the step (synchronous mode) or reports status URLs and starts timer-driven polling
 * through checkStatus (asynchronous mode). TimerService entries are keyed by the step execution,
 * so execution, polling, Stop and Refresh all address the same timer. Each stage forwards the
 * sender captured on arrival, so replies reach the original requester rather than this actor.
 */
package esri.workflow.models.steps.dataQualityRules

import javax.inject.Inject

import akka.actor.ActorRef
import akka.pattern.pipe
import esri.workflow.WorkflowConstants.GPDataTypes.{GPBoolean, GPDate, GPLong}
import esri.workflow.WorkflowConstants.StepTypes
import esri.workflow.models.steps.StepReturnValue.STEP_SUCCESS
import esri.workflow.da.JobsDB
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.exceptions.{PortalException, WorkflowException}
import esri.workflow.models.portal.PortalContentClient
import esri.workflow.models.steps.AllowedAction._
import esri.workflow.models.steps._
import esri.workflow.utils.distributed.TimerService
import esri.workflow.utils.{JobProgressRecordUtils, PortalTokenHelper, WMXStringUtils}
import esri.workflow.utils.JsonHelpers.JsResultValidator
import DataQualityRulesStep._
import esri.workflow.models.rest.ActiveVersion
import play.api.Logger
import play.api.libs.json.Json

import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration.{DurationInt, FiniteDuration}

class DataQualityRulesStep @Inject()(implicit jobsDB: JobsDB, validationServiceClient: ValidationServiceClient, contentClient: PortalContentClient,
                                     stringUtils: WMXStringUtils, portalTokenHelper: PortalTokenHelper, timerService: TimerService, jobProgressRecordUtils: JobProgressRecordUtils)
  extends StepActor {

  /**
   * Future callbacks in this actor run on the actor system's dispatcher.
   */
  private implicit val executionContext: ExecutionContext = context.dispatcher

  val logger: Logger = Logger(this.getClass)

  /**
   * Marker exception; the recover in the EvaluateInternalExecute handler maps it to the error code
   * "RunDataQualityJobVersionMissing".
   */
  private case class JobVersioningException() extends Exception

  /**
   * Marker exception; the same recover maps it to "RunDataQualityJobAOIMissing".
   */
  private case class JobLocationException() extends Exception

  def stepReceive: Receive = {
    case StepExecuteMessage(stepExecutionInfo, jsonArgs, _) =>
      // sender() is only valid while this message is being handled, so it is captured before any
      // Future callback runs.
      val originalSender = sender()
      val args = parseArgs[DataQualityRulesArgs](jsonArgs)
      logger.debug(s"The parsed arguments: $args")

      // A failed token exchange is not fatal: recover falls back to the original token. On
      // success, the original token is kept in originalToken.
      portalTokenHelper.getLongLivedToken(stepExecutionInfo.orgInfo.token).map { longLivedToken =>
        val newOrgInfo = stepExecutionInfo.orgInfo.copy(token = longLivedToken, originalToken = Some(stepExecutionInfo.orgInfo.token))
        EvaluateInternalExecute(stepExecutionInfo.copy(orgInfo = newOrgInfo), args)
      }.recover {
        case e: Exception =>
          logger.warn("Unable to get long-lived token.  Continuing with original token.", e)
          EvaluateInternalExecute(stepExecutionInfo, args)
      }.pipeTo(self)(originalSender)

    case EvaluateInternalExecute(stepExecutionInfo, args) =>
      val originalSender = sender()

      // Synchronous runs report "running" immediately with no allowed actions. Asynchronous runs
      // report it later, once status URLs exist, with Cancel and Refresh.
      if (!args.isAsync) {
        originalSender ! StepRunningMessage(stepExecutionInfo, ValueSet(), None)
      }

      evaluate(stepExecutionInfo, args).map { responses =>
        EvaluateInternalResults(stepExecutionInfo, responses, args)
      }.recover {
        case e: Exception =>
          // Only the two marker exceptions get specific codes; token, portal, diagram or service
          // failures all become "RunDataQualityRulesFailed".
          val errorCode = e match {
            case version: JobVersioningException => "RunDataQualityJobVersionMissing"
            case location: JobLocationException => "RunDataQualityJobAOIMissing"
            case _ => "RunDataQualityRulesFailed"
          }
          originalSender ! StepErrorMessage(stepExecutionInfo, errorCode)
      }.foreach {
        case results: EvaluateInternalResults => self.tell(results, originalSender)
        case _ =>
      }

    case EvaluateInternalResults(stepExecutionInfo, responses, args) =>
      val originalSender = sender()
      if (!args.isAsync) {
        logger.trace("Synchronous results from evaluate data quality: " + responses)
        val results = responses.flatMap {
          case result: EvaluateResult => Some(result)
          case other =>
            logger.error(s"Could not match synchronous result from $other")
            None
        }

        // A length mismatch means some response was not a finished EvaluateResult; the step then
        // fails rather than report partial totals.
        if (results.length == responses.length) {
          val output = buildStepOutputs(results)
          originalSender ! StepFinishedMessage(stepExecutionInfo, STEP_SUCCESS, Some(StepOutputs(Some(output))))
        } else {
          originalSender ! StepErrorMessage(stepExecutionInfo, "RunDataQualityRulesFailed")
        }
      } else {
        logger.debug("Asynchronous results from evaluate data quality: " + responses)
        // In async mode each response is cast to EvaluateAsyncResult to read its status URL.
        val asyncStatusUrls = responses.map { result =>
          result.asInstanceOf[EvaluateAsyncResult].statusUrl
        }
        // The URLs go out as a JSON array string, the same shape rebuildCheckStatusMessage parses
        // back from the step details.
        val json = Json.toJson(asyncStatusUrls).toString()
        originalSender ! StepRunningMessage(stepExecutionInfo, ValueSet(Cancel, Refresh), Some(json))

        val timerKey = TimerService.generateTimerKey(stepExecutionInfo)
        // The first poll fires 10 seconds later. The timer holds the NoSender message; its
        // withSender produces the WithSender form handled below.
        timerService.scheduleStatusCheck(timerKey, StepTypes.DataQualityRules, DataQualityCheckStatusMessageNoSender(stepExecutionInfo, asyncStatusUrls, 10.seconds), 10.seconds)
      }

    case DataQualityCheckStatusMessageWithSender(stepExecutionInfo: StepExecutionInfo, statusUrls: Seq[String], waitDuration: FiniteDuration, originalSender: ActorRef) =>

      // forceSetTimer is true because this check was itself fired by the timer under this key, so
      // a reschedule must replace that entry.
      checkStatus(stepExecutionInfo, statusUrls, originalSender, waitDuration, forceSetTimer = true).recover {
        case e: Exception =>
          originalSender ! StepErrorMessage(stepExecutionInfo, "RunDataQualityRulesFailed")
      }

    case StepStopMessage(stepExecutionInfo, _, _) =>
      val timerKey = TimerService.generateTimerKey(stepExecutionInfo)
      timerService.removeTimer(timerKey)
      // Cancelling only drops the polling timer; no request is sent to the validation service.
      sender ! StepCancelledMessage(stepExecutionInfo)

    case StepRefreshMessage(stepExecutionInfo, _) =>
      val timerKey = TimerService.generateTimerKey(stepExecutionInfo)
      // Refresh acts only when no poll is pending. It rebuilds the URLs from stored progress and
      // schedules a check with zero delay.
      if (!timerService.containsKey(timerKey)) {
        rebuildCheckStatusMessage(stepExecutionInfo) map { message =>
          timerService.scheduleStatusCheck(timerKey, StepTypes.DataQualityRules, message, 0.seconds)
        }
      }

    // Unmatched messages are only logged; the sender gets no reply.
    case unknown: Any => logger.error("Unknown step " + unknown)
  }

  /**
    * Check the status of the data quality runs.  If they are still running, starts a timer to check back later.
    * Otherwise, output the results.
    *
    * @param stepExecutionInfo the current step's execution info
    * @param statusUrls        the status urls for each of the validation service runs
    * @param originalSender    the original sender
    * @param waitDuration      how long to wait between checks
    * @param forceSetTimer     whether to override existing timers
    */
  private def checkStatus(stepExecutionInfo: StepExecutionInfo, statusUrls: Seq[String], originalSender: ActorRef, waitDuration: FiniteDuration = 10.seconds, forceSetTimer: Boolean = false): Future[Unit] = {
    // Every URL is polled on each pass, including ones that already finished. E.g. with three
    // runs, two done and one running, all three are checked again next time.
    logger.debug(s"Checking status of validation urls: $statusUrls")
    val futures = statusUrls.map { statusUrl =>
      validationServiceClient.checkStatus(statusUrl, stepExecutionInfo.orgInfo.token)
    }

    val timerKey = TimerService.generateTimerKey(stepExecutionInfo)
    // Future.sequence fails if any single status call fails; the caller's recover turns that into
    // a step error.
    Future.sequence(futures).map { results =>

      // One run still going (EvaluateStatusResponse) is enough to keep polling.
      val isRunning = results.exists {
        case _: EvaluateStatusResponse => true
        case _: EvaluateResult => false
      }
      logger.debug(s"Are the validation services still running: $isRunning")

      if (isRunning) {
        logger.debug("The data quality rules results have not finished running yet. Checking again in 10s")
        timerService.scheduleStatusCheck(timerKey, StepTypes.DataQualityRules, DataQualityCheckStatusMessageNoSender(stepExecutionInfo, statusUrls, waitDuration), 10.seconds, forceSetTimer)
      } else {
        logger.debug("Validation services are finished!")
        // Reaching this branch means no result matched EvaluateStatusResponse, so each one is cast
        // to EvaluateResult.
        val evaluateResults = results.map(result => result.asInstanceOf[EvaluateResult])
        val output = buildStepOutputs(evaluateResults)
        originalSender ! StepFinishedMessage(stepExecutionInfo, STEP_SUCCESS, Some(StepOutputs(Some(output))))
        // The timer entry is removed after the finish message so Refresh can no longer find a
        // pending poll.
        timerService.removeTimer(timerKey)
      }
    }
  }

  private def buildStepOutputs(evaluateResults: Seq[EvaluateResult]): Seq[DefaultStepOutput] = {
    val totalErrors = evaluateResults.map(result => result.errorsIdentified).sum.toString
    // Values are combined across runs, e.g. errors 3 and 2 give "5", and success true and false
    // give "false". An empty sequence gives errors "0" and success "true".
    val overallSuccess = evaluateResults.forall(result => result.success).toString
    // moment should only really be used when one validation service is run
    val maybeMoment = if (evaluateResults.length == 1) {
      // With several runs there is no single moment, so the output is emitted with no value.
      Some(evaluateResults.head.moment.toString)
    } else {
      None
    }
    // All three outputs are always present, in this order, with these names and GP types; only the
    // moment value may be None.
    val output = Seq(DefaultStepOutput(Some(totalErrors), Some("errorsIdentified"), Some(GPLong)),
      DefaultStepOutput(Some(overallSuccess), Some("success"), Some(GPBoolean)),
      DefaultStepOutput(maybeMoment, Some("moment"), Some(GPDate)))
    logger.debug("Default step output: " + output)
    output
  }

  /**
    * Performs the evaluate for data quality
    *
    * @param stepExecutionInfo the step's execution info
    * @param args              the step arguments
    * @return
    */
  private def evaluate(stepExecutionInfo: StepExecutionInfo, args: DataQualityRulesArgs): Future[Seq[EvaluateResponse]] = {
    // The job database calls below use this context, built from the possibly replaced long-lived
    // token.
    val ctx = RequestContext(stepExecutionInfo.orgInfo.token, stepExecutionInfo.itemId)

    def getSourceUrls: Future[Seq[String]] = {
      // Selected sources are used as item ids directly. Otherwise ids are parsed from the
      // diagram's data source URLs, and one unparseable URL fails the whole evaluation.
      if (args.selectedSources.isDefined) {
        Future.successful(args.selectedSources.get)
      } else {
        jobsDB.getJob(stepExecutionInfo.jobId)(ctx).flatMap { job =>
          jobsDB.getJobDiagram(job.diagram, job.diagramVersion)(ctx).map { jobDiagram =>
            val urls = jobDiagram.diagramDetails.dataSources.map(dataSource => dataSource.url).toList
            urls.map { itemUrl =>
              stringUtils.getItemId(itemUrl).getOrElse {
                val errorMsg = s"Could not get item id from url: $itemUrl"
                logger.error(errorMsg)
                throw new WorkflowException(errorMsg)
              }
            }
          }
        }
      }
    }

    getSourceUrls.flatMap { itemIds =>

      // AOI extent requires a job location. It is fetched once and shared by every item's
      // evaluation; without one, JobLocationException is thrown.
      val maybeJobLocation = if (args.dataExtent == DataExtent.AOI) {
        jobsDB.hasJobLocation(stepExecutionInfo.jobId)(ctx).flatMap { hasJobLocation =>
          if (hasJobLocation) {
            jobsDB.getJobLocation(stepExecutionInfo.jobId)(ctx).map { location =>
              Some(location.asRestLocation())
            }
          } else {
            logger.error("Job AOI was specified, however the job has no location.")
            throw JobLocationException()
          }
        }
      } else {
        Future.successful(None)
      }

      maybeJobLocation.flatMap { maybeJobLocation =>
        // One evaluate call per item, run concurrently. Future.sequence keeps the itemIds order,
        // and any failure fails the whole batch.
        Future.sequence(itemIds.map { itemId =>

          logger.trace(s"Checking ValidationService for $itemId")

          contentClient.getItem(itemId, stepExecutionInfo.orgInfo.token).map { dataSource =>
            // This check is what makes the privateUrl.get in the evaluate call below succeed.
            if (dataSource.privateUrl.isEmpty) {
              val errorMsg = s"Data source item ${dataSource.url} does not have a private URL"
              logger.error(errorMsg)
              throw PortalException(errorMsg)
            }

            dataSource
          } flatMap { dataSource =>
            // Default versioning sends no version. Other options re-read the job for each item and
            // pick the first active version that has a layer item id.
            val maybeVersion = args.versioningOption match {
              case VersioningOption.Default =>
                Future.successful(None)
              case _ =>
                logger.trace("Getting active job version for gdbVersion parameter")
                jobsDB.getJob(stepExecutionInfo.jobId)(ctx).map { job =>
                  def findActiveVersionName(jobActiveVersions: Seq[ActiveVersion]): Option[String] = {
                    // An empty list throws JobVersioningException. A non-empty list with no layer
                    // item id yields None, and evaluation continues without a version.
                    if (jobActiveVersions.isEmpty) {
                      val errorMsg = "The job version was specified as an argument, but an active version doesn't exist."
                      logger.error(errorMsg)
                      throw JobVersioningException()
                    }
                    val activeVersionName = jobActiveVersions.find(activeVersion => activeVersion.layerItemId.nonEmpty).map(version => version.name)
                    activeVersionName
                  }

                  findActiveVersionName(job.activeVersions)
                }
            }

            maybeVersion.flatMap { maybeVersionName =>

              validationServiceClient.evaluate(dataSource.privateUrl.get,
                args.evaluationTypes,
                args.isAsync,
                args.evaluateJobVersionOnly,
                maybeJobLocation,
                maybeVersionName, stepExecutionInfo.orgInfo.token)
            }
          }
        })
      }
    }
  }

  /**
    * Rebuild the check status message from the job's step details (which contain the job status urls).  Used when
    * a user clicks the refresh button.
    *
    * @param stepExecutionInfo the step's execution info
    * @return
    */
  private def rebuildCheckStatusMessage(stepExecutionInfo: StepExecutionInfo): Future[DataQualityCheckStatusMessageNoSender] = {
    val ctx = RequestContext(stepExecutionInfo.orgInfo.token, stepExecutionInfo.itemId)
    // Status URLs are recovered from the latest job progress record rather than actor state, so a
    // refresh still works with no pending timer.
    jobsDB.getLatestJobProgress(stepExecutionInfo.jobId)(ctx).map { jpr =>
      logger.debug("Job progress record: " + jpr)
      // A missing step record fails the Future, so the refresh schedules nothing.
      val stepRecord = jobProgressRecordUtils.getCurrentStepRecord(jpr, stepExecutionInfo.stepId).getOrElse {
        throw new WorkflowException("Could not get latest job progress record for step " + stepExecutionInfo.stepId)
      }

      // The details are doubly encoded: the "details" field is a string that itself holds a JSON
      // array, e.g. {"details":"[\"u1\",\"u2\"]"} gives Seq("u1", "u2").
      val statusUrl = stepRecord.stepDetails map { input =>
        val jsonDetails = Json.parse(input)
        val stepStatusDetails = JsResultValidator[String]((jsonDetails \ "details").validate[String]).handleJsError
        JsResultValidator[Seq[String]](Json.parse(stepStatusDetails).validate[Seq[String]]).handleJsError
      } getOrElse {
        throw new WorkflowException("Unable to get status urls from step details")
      }
      logger.debug("Status URLS: " + statusUrl)

      DataQualityCheckStatusMessageNoSender(stepExecutionInfo, statusUrl, 10.seconds)
    }
  }
}

object DataQualityRulesStep {

  /**
   * Timer-stored form of the status check; withSender attaches the reply target when the check
   * fires.
   */
  case class DataQualityCheckStatusMessageNoSender(stepExecutionInfo: StepExecutionInfo, statusUrls: Seq[String], waitDuration: FiniteDuration) extends CheckStatusMessage {
    override def withSender(originalSender: ActorRef): CheckStatusMessageWithSender =
      DataQualityCheckStatusMessageWithSender(stepExecutionInfo, statusUrls, waitDuration, originalSender)

  }

  case class DataQualityCheckStatusMessageWithSender(stepExecutionInfo: StepExecutionInfo, statusUrls: Seq[String], waitDuration: FiniteDuration, originalSender: ActorRef) extends CheckStatusMessageWithSender

  case class EvaluateInternal(stepExecutionInfo: StepExecutionInfo, responses: Seq[EvaluateResponse], args: DataQualityRulesArgs)

  /**
   * Self-message carrying the step info and parsed arguments into evaluation, with the token
   * already resolved.
   */
  case class EvaluateInternalExecute(stepExecutionInfo: StepExecutionInfo, args: DataQualityRulesArgs)

  /**
   * Self-message carrying evaluation responses to the stage that finishes the step or starts
   * polling.
   */
  case class EvaluateInternalResults(stepExecutionInfo: StepExecutionInfo, responses: Seq[EvaluateResponse], args: DataQualityRulesArgs)

}
