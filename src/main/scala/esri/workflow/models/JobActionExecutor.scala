/*
 * Runs and guards the step actions of workflow jobs: run, stop, finish, set current, hold and
 * release, and add or release dependencies. Each public action reads the job's diagram and latest
 * progress records from jobsDB. It passes every targeted step through a matching can* check that
 * returns a status and a message, and only on Success writes a new progress record through
 * logAction. Side effects go out as fire-and-forget messages to the notification, job history and
 * dependency manager actors. Step actors are told to execute, stop or refresh with callbackActor
 * as the sender. With no step ids, an action applies to the job's current steps.
 */
package esri.workflow.models

import akka.actor.{ActorRef, ActorSystem}
import enumeratum.EnumEntry.EnumEntryOps
import esri.workflow.actors.MessageType
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.da.{ConfigDB, Database, JobsDB}
import esri.workflow.models.arcade.ArcadeParser
import esri.workflow.models.da.diagram._
import esri.workflow.models.da.{DataStoreJob, DataStoreJobBasic}
import esri.workflow.models.portal.{OrgInfo, Organization, User}
import esri.workflow.models.rest._
import esri.workflow.models.rest.diagram.Step
import esri.workflow.models.steps.{StepCallbackActorFactory, StepFactory, StepReturnValue}
import esri.workflow.utils.{JobProgressRecordUtils, LatestJobProgressRecords, LicensingUtils, NotificationMessageUtility, PrivilegeUtils, WMXStringUtils, ZonedDateTimeFactory}
import javax.inject.{Inject, Named}
import org.apache.commons.lang3.StringUtils
import play.api.Logger
import play.api.libs.json.Json
import scala.concurrent.{ExecutionContext, Future}
import com.esri.arcgis.arcade.ArcadeException
import esri.workflow.actors.NotificationActor.SendNotification
import esri.workflow.actors.{JobHistoryMessage, _}
import esri.workflow.exceptions.{InvalidArgumentException, JobExecutionException, WorkflowException}
import esri.workflow.models.arcade.ArcadeParseMode
import esri.workflow.models.da.DataStoreJob
import esri.workflow.models.da.diagram.{Diagram, DiagramUtils, JobDiagram}
import esri.workflow.models.portal.{OrgInfo, User}
import esri.workflow.models.rest.JobActionStepStatus.{Success => Succeeded, _}
import esri.workflow.models.steps._
import esri.workflow.utils.LatestJobProgressRecords
import scala.concurrent.Future
import scala.util.Try
import java.time.ZonedDateTime
import akka.Done
import esri.workflow.actors.DependencyManagerActor.{ReleaseDependenciesForJob, ReleaseDependenciesForStep}
import esri.workflow.actors._
import esri.workflow.exceptions.JobExecutionException
import esri.workflow.models.da.diagram.{DiagramUtils, JobDiagram}
import esri.workflow.models.portal.OrgInfo
import esri.workflow.models.rest.diagram.StepPath
import esri.workflow.models.rest.{CurrentStep, _}
import esri.workflow.models.steps.{StepOutputs, StepReturnValue}
import esri.workflow.utils._
import scala.collection.mutable
import akka.pattern._
import akka.util.Timeout
import esri.workflow.actors.DependencyManagerActor.ReleaseDependency
import esri.workflow.exceptions._
import esri.workflow.models.da.diagram.DiagramUtils
import scala.concurrent.duration._
import esri.workflow.WorkflowConstants.Privileges
import esri.workflow.utils.FutureHelpers.FutureHelpersImplicits
import esri.workflow.models.rest.diagram.{Schedule, Step}
import esri.workflow.models.rest.{JobActionResponse, _}
import esri.workflow.models.steps.{StepExecutionInfo, StepInfoReceivedMessage, StepRefreshMessage}
import esri.workflow.utils.JsonHelpers.JsResultValidator
import scala.util.{Failure, Success, Try}

/**
 * The implicit ExecutionContext runs every Future chain in the class, so the map and flatMap
 * callbacks below, including those that update local vars such as allSuccess, run on its threads.
 * The three named actors are only sent messages and are never awaited, except the dependency
 * manager in releaseDependency.
 */
class JobActionExecutor @Inject()(db: Database, org: Organization, stringUtils: WMXStringUtils, stepFactory: StepFactory, actorSystem: ActorSystem, jobProgressRecordUtils: JobProgressRecordUtils, arcadeParser: ArcadeParser, @Named("notificationActor") notificationEngine: ActorRef, dateTimeFactory: ZonedDateTimeFactory, taskScheduler: TaskScheduler, notificationMessageUtility: NotificationMessageUtility, callbackActorFactory: StepCallbackActorFactory, activityManager: ActivityManager, licenseUtils: LicensingUtils, privilegeUtils: PrivilegeUtils, @Named("jobHistoryActor") jobHistoryEngine: ActorRef, @Named("dependencyManagerActor") dependencyManagerActor: ActorRef)(implicit val ec: ExecutionContext) {

  /**
   * Name of the extra variable that holds the step's return value while pathMatches evaluates a
   * path expression.
   */
  val RETURN_VALUE_VAR_NAME = "$retVal"
  /**
   * Used only by getRetVal in pathFilter, to show a failed return value by this name in the error
   * log.
   */
  val STEP_FAILED_VAR_NAME = "$stepFailed"
  /**
   * Used only by getRetVal in pathFilter, to show a successful return value by this name in the
   * error log.
   */
  val STEP_SUCCESS_VAR_NAME = "$stepSuccess"
  val STEP_INFO_MESSAGE = "message"

  private val logger: Logger = Logger(this.getClass)

  /**
   * Built once per executor from this instance. It is the sender on every tell to a step actor and
   * the reply actor in dependency release messages, so step callbacks such as startRunning or
   * doneRunning come back through it.
   */
  val callbackActor: ActorRef = callbackActorFactory.apply(actorSystem, this)
  /**
   * Lazy, so the database sub-object is resolved on first use rather than while the executor is
   * being constructed.
   */
  lazy val jobsDB: JobsDB = db.jobsDB
  lazy val configDB: ConfigDB = db.configDB

  /**
   * Default stop details for doneRunning: a normal StepStopped with code StepFinished.
   * canFinishStep accepts this detail type, so the step can then be finished.
   */
  private lazy val defaultStepStoppedDetails: StoppedStepDetails = StoppedStepDetails(MessageType.StepStopped, Some("StepFinished"))

  /**
   * Checks run in order and the first match wins: closed job, no current record for the step, an
   * action in StepAction.AllActive, held (an active hold or unresolved dependencies, with buffered
   * hold time), otherwise Success. Unlike the other checks it loads the progress records itself
   * and ignores who the step is assigned to. job.jobId is an Option here and is unwrapped with
   * get, so it must be set.
   */
  def canReassignStep(job: Job, stepId: StepId)(implicit ctx: RequestContext): Future[(JobActionStepStatus, String)] = {
    logger.trace(s"Determining whether step $stepId in job ${job.jobId.get} can be reassigned")

    jobsDB.getLatestJobProgress(job.jobId.get).map(jobProgressRecords => {
      val curStepRecord = jobProgressRecordUtils.getCurrentStepRecord(jobProgressRecords, stepId)

      if (job.closed)
        JobActionStepStatus.JobClosed -> "Job is closed"
      else if (curStepRecord.isEmpty)
        JobActionStepStatus.StepNotCurrent -> "The specified step is not active on the job"
      else if (curStepRecord.exists(_.stepAction.in(StepAction.AllActive)))
        JobActionStepStatus.AlreadyExecuting -> "The specified step is currently running"
      else if (isHeld(curStepRecord))
        JobActionStepStatus.Held -> "The specified step is on hold"
      else
        JobActionStepStatus.Success -> "The step can be assigned"
    })
  }

  /**
   * Ordered gate used by run, where the first failing condition decides the status. A step passes
   * only if the job is open and the step has a current record. That record must be assigned to the
   * User type with a username matching the requester, and its action must not be Running, Started,
   * Stopping, Completed or Deactivated. The step must also not be held. Example: a record assigned
   * to a group yields AssignedToDifferentUser even for a member of that group. The caller passes
   * the record in, so run can check again after updating records.
   */
  def canRunStep(job: DataStoreJob, stepId: StepId, curStepRecord: Option[JobProgressRecord], orgInfo: OrgInfo): (JobActionStepStatus, String) = {
    logger.trace(s"Determining whether step $stepId in job ${job.jobId} can be run")
    val currentUser = orgInfo.user

    val response =
    if (job.isClosed)
      JobActionStepStatus.JobClosed -> "Job is closed"
    else if (curStepRecord.isEmpty)
      JobActionStepStatus.StepNotCurrent -> "The specified step is not active on the job"
    else if (!curStepRecord.exists(r => r.stepAssignedType == AssignedType.User && r.stepAssignedTo.exists(currentUser.usernameEquals)))
      JobActionStepStatus.AssignedToDifferentUser -> "The step is not assigned to the current user"
    else if (curStepRecord.exists(_.stepAction.in(Seq(StepAction.Running, StepAction.Started, StepAction.Stopping))))
      JobActionStepStatus.AlreadyExecuting -> "The specified step is already running"
    else if (curStepRecord.exists(_.stepAction.in(Seq(StepAction.Completed, StepAction.Deactivated))))
      JobActionStepStatus.StepNotCurrent -> "The specified step is not active on the job"
    else if (isHeld(curStepRecord))
      JobActionStepStatus.Held -> "The specified step is on hold"
    else
      JobActionStepStatus.Success -> "The step was started running"
    logger.trace(s"Result is $response")
    response
  }

  /**
   * The shared checks in canStopInternal come first. If they pass, the step must be Running or
   * WaitingForInfo to be stopped; otherwise the result is NotRunning. Holds are not checked here.
   */
  def canStopStep(job: DataStoreJob, stepId: StepId, jobProgressRecords: LatestJobProgressRecords, orgInfo: OrgInfo): (JobActionStepStatus, String) = {
    val curStepRecord = jobProgressRecordUtils.getCurrentStepRecord(jobProgressRecords, stepId)

    val response =
      canStopInternal(job, stepId, orgInfo, curStepRecord).getOrElse({
        if (!curStepRecord.exists(_.stepAction.in(Seq(StepAction.Running, StepAction.WaitingForInfo))))
          JobActionStepStatus.NotRunning -> "The specified step is not running"
        else
          JobActionStepStatus.Success -> "The specified step was stopped"
      })
    logger.trace(s"Result is $response")
    response
  }

  /**
   * After the shared checks, a response is accepted when the step is WaitingForInfo, or when
   * allowedOnRunning is true and the step is Running. Example: Running with allowedOnRunning false
   * gives NotRunning, and Running with allowedOnRunning true gives Success.
   */
  def canHandleStepResponse(job: DataStoreJob, stepId: StepId, allowedOnRunning: Boolean, jobProgressRecords: LatestJobProgressRecords, orgInfo: OrgInfo): (JobActionStepStatus, String) = {
    val curStepRecord = jobProgressRecordUtils.getCurrentStepRecord(jobProgressRecords, stepId)

    val response =
      canStopInternal(job, stepId, orgInfo, curStepRecord).getOrElse({
        if (!curStepRecord.exists(_.stepAction == StepAction.WaitingForInfo) && (!allowedOnRunning || !curStepRecord.exists(_.stepAction == StepAction.Running)))
          JobActionStepStatus.NotRunning -> "The specified step is not waiting for a response on the job"
        else
          JobActionStepStatus.Success -> "The specified step is handling the step response"
      })
    logger.trace(s"Result is $response")
    response
  }

  /**
   * setCurrent calls this for each current step before it deactivates them all. After the shared
   * assignment and state checks, active (AllActive) and held steps are refused. The Success text
   * speaks of setting a step as current because setCurrent is the caller.
   */
  def canDeactivateStep(job: DataStoreJob, stepId: StepId, jobProgressRecords: LatestJobProgressRecords, orgInfo: OrgInfo): (JobActionStepStatus, String) = {
    val curStepRecord = jobProgressRecordUtils.getCurrentStepRecord(jobProgressRecords, stepId)

    val response =
      canStopInternal(job, stepId, orgInfo, curStepRecord).getOrElse({
      if (curStepRecord.exists(_.stepAction.in(StepAction.AllActive)))
        JobActionStepStatus.AlreadyExecuting -> "The specified step is currently running"
      else if (isHeld(curStepRecord))
        JobActionStepStatus.Held -> "The specified step is on hold"
      else
        JobActionStepStatus.Success -> "The specified step can be set as current"
    })
    logger.trace(s"Result is $response")
    response
  }

  /**
   * Returns Some(status) for the first shared failure: closed job, no current record, record not
   * assigned to the requesting user, or a Completed or Deactivated action. It returns None when
   * the caller's own checks should decide, and callers chain those checks with getOrElse.
   */
  private def canStopInternal(job: DataStoreJob, stepId: StepId, orgInfo: OrgInfo, curStepRecord: Option[JobProgressRecord]): Option[(JobActionStepStatus, String)] = {
    logger.trace(s"Determining whether step $stepId in job ${job.jobId} can be stopped")
    val currentUser = orgInfo.user

    if (job.isClosed)
      Some(JobActionStepStatus.JobClosed -> "Job is closed")
    else if (curStepRecord.isEmpty)
      Some(JobActionStepStatus.StepNotCurrent -> "The specified step is not active on the job")
    else if (!curStepRecord.exists(r => r.stepAssignedType == AssignedType.User && r.stepAssignedTo.exists(currentUser.usernameEquals)))
      Some(JobActionStepStatus.AssignedToDifferentUser -> "The step is not assigned to the current user")
    else if (curStepRecord.exists(_.stepAction.in(Seq(StepAction.Completed, StepAction.Deactivated))))
      Some(JobActionStepStatus.StepNotCurrent -> "The specified step is not active on the job")
    else
      None
  }

  /**
   * Same shape as canStopInternal but without the assignment check. Any user may therefore add or
   * release holds on a current, unfinished step of an open job.
   */
  private def canAddReleaseHoldInternal(job: DataStoreJob, stepId: StepId, curStepRecord: Option[JobProgressRecord]): Option[(JobActionStepStatus, String)] = {
    logger.trace(s"Determining whether step $stepId in job ${job.jobId} can add or release hold")

    if (job.isClosed)
      Some(JobActionStepStatus.JobClosed -> "Job is closed")
    else if (curStepRecord.isEmpty)
      Some(JobActionStepStatus.StepNotCurrent -> "The specified step is not active on the job")
    else if (curStepRecord.exists(_.stepAction.in(Seq(StepAction.Completed, StepAction.Deactivated))))
      Some(JobActionStepStatus.StepNotCurrent -> "The specified step is not active on the job")
    else
      None
  }

  /**
   * Decides whether finish may complete a step. After the existence, closed, current-record,
   * assignment and held checks, WaitingForInfo blocks finishing. A Running step succeeds, and so
   * does any step whose diagram entry has canSkip. A Stopped step is judged by its stored
   * StoppedStepDetails. Activated or Held steps without canSkip report NoStartedStep, so such a
   * step must have been run before it can be finished.
   */
  def canFinishStep(job: DataStoreJob, stepId: StepId, diagram: JobDiagram, jobProgressRecords: LatestJobProgressRecords, orgInfo: OrgInfo): (JobActionStepStatus, String) = {
    val steps = diagram.diagramDetails.steps
    val step = DiagramUtils.findStep(steps, stepId)
    logger.trace(s"Determining whether step $stepId in job ${job.jobId} can be finished")
    val currentUser = orgInfo.user

    val curStepRecord = jobProgressRecordUtils.getCurrentStepRecord(jobProgressRecords, stepId)

    // The diagram lookup is checked first so that step.get is defined in every later branch.
    if (step.isEmpty)
      JobActionStepStatus.StepNotCurrent -> "The specified step is not active on the job"
    else if (job.isClosed)
      JobActionStepStatus.JobClosed -> "Job is closed"
    else if (curStepRecord.isEmpty)
      JobActionStepStatus.StepNotCurrent -> "The specified step is not active on the job"
    else if (!curStepRecord.exists(r => r.stepAssignedType == AssignedType.User && r.stepAssignedTo.exists(currentUser.usernameEquals)))
      JobActionStepStatus.AssignedToDifferentUser -> "The step is not assigned to the current user"
    else if (isHeld(curStepRecord))
      JobActionStepStatus.Held -> "The specified step is on hold"
    else if (curStepRecord.exists(_.stepAction == StepAction.WaitingForInfo))
      JobActionStepStatus.WaitingForInfo -> "The step is waiting for information"
    else if (curStepRecord.exists(_.stepAction == StepAction.Running) || step.get.canSkip)
      JobActionStepStatus.Success -> "The step was finished"
    else if (curStepRecord.exists(_.stepAction == StepAction.Stopped)) {
      curStepRecord.get.stepDetails match {
        case Some(detailsOption) =>
          // Details that do not validate as StoppedStepDetails are treated as cancelled, which
          // gives NoStartedStep. Example: a record stopped with StepPaused details gives Success,
          // and one with StepCancelled gives NoStartedStep.
          val details = Json.parse(detailsOption).validate[StoppedStepDetails].getOrElse(StoppedStepDetails(MessageType.StepCancelled, None))
          details.detailType match {
            case MessageType.StepCancelled => JobActionStepStatus.NoStartedStep -> "The step is not running"
            case MessageType.StepPaused => JobActionStepStatus.Success -> "The step was finished"
            case MessageType.StepError =>
              // An errored step may be finished only when it proceeds to the next step.
              // doneRunning relies on this when it finishes an errored proceedNext step with the
              // STEP_FAILED return value.
              if (step.get.proceedNext) {
                JobActionStepStatus.Success -> "The step was finished"
              } else {
                JobActionStepStatus.NoStartedStep -> "The step is not running"
              }
            case MessageType.StepStopped => JobActionStepStatus.Success -> "The step was finished"
            case _ => {
              logger.warn(s"Unable to determine the step execution status, invalid message type ${details.detailType} for step action, job ${curStepRecord.get.jobId}, step ${curStepRecord.get.stepId}")
              JobActionStepStatus.NoStartedStep -> "The step is not running"
            }
          }
        case None => {
          logger.warn(s"Unable to determine the step execution status, no step details exist in job progress record for job ${curStepRecord.get.jobId}, step ${curStepRecord.get.stepId}")
          JobActionStepStatus.NoStartedStep -> "The step is not running"
        }
      }
    }
    else if (curStepRecord.exists(_.stepAction.in(Seq(StepAction.Activated, StepAction.Held))))
      JobActionStepStatus.NoStartedStep -> "The step is not running"
      else if (curStepRecord.exists(_.stepAction == StepAction.Deactivated))
      JobActionStepStatus.StepNotCurrent -> "The specified step is not active on the job"
    else if (curStepRecord.exists(_.stepAction == StepAction.Completed))
      JobActionStepStatus.StepNotCurrent -> "The step is already finished"
    else
      // Actions not matched above, such as Started and Stopping, fall through to NoActiveStep.
      JobActionStepStatus.NoActiveStep -> "The job does not have an active step"
  }

  /**
   * Returns a Future because naming a dependent step requires loading the dependent job and its
   * diagram. Order: closed job, step missing from this job's diagram, active step, an identical
   * dependency hold (same job, step, dependent job and dependent step) already present, then
   * validation of the dependent step. No current record is required, so a dependency can be added
   * to a step that has not been reached yet.
   */
  def canAddDependency(job: DataStoreJob, stepId: StepId, steps: Set[Step], curStepRecord: Option[JobProgressRecord], dependentJobId: JobId, maybeDependentStepId: Option[StepId], activeHolds: Seq[Hold])(implicit ctx: RequestContext): Future[(JobActionStepStatus, String)] = {
    logger.trace(s"Determining whether step $stepId in job ${job.jobId} can add or release dependency")

    val response: Future[(JobActionStepStatus, String)] =
      if (job.isClosed)
        Future.successful(JobActionStepStatus.JobClosed -> "Job is closed")
      else if (DiagramUtils.findStep(steps, stepId).isEmpty)
        Future.successful(JobActionStepStatus.StepNotInDiagram -> "The specified step is not a part of the diagram")
      else if (curStepRecord.exists(_.stepAction.in(StepAction.AllActive)))
        Future.successful(JobActionStepStatus.AlreadyExecuting -> "The specified step is currently running")
      else if (activeHolds.exists(hold => hold.dependentJobId.contains(dependentJobId) && hold.dependentStepId == maybeDependentStepId &&
        hold.stepId == stepId && hold.jobId == job.jobId))
        Future.successful(JobActionStepStatus.Held -> "The specified dependency already exists")
      else {
        // Loads the dependent job, then the diagram at that job's own diagram version, and reports
        // whether the dependent step appears in it.
        def validateDependentStepId(dependentStepId: StepId): Future[Boolean] = {
          jobsDB.getJobBasic(dependentJobId).flatMap(dependentJob => {
            jobsDB.getJobDiagram(dependentJob.diagram, dependentJob.diagramVersion).map(diagram => DiagramUtils.findStep(diagram.diagramDetails.steps, dependentStepId).nonEmpty)
          })
        }

        // A missing or blank dependent step id means the dependency is on the whole job and needs
        // no lookup. Any exception during the lookup is logged and counted as invalid, so the
        // result is StepNotInDiagram rather than a failed Future.
        val dependentStepId = maybeDependentStepId.getOrElse("").trim
        (if (!StringUtils.isBlank(dependentStepId)) validateDependentStepId(dependentStepId).recover {
          case e: Throwable =>
            logger.warn(s"Unexpected exception verifying if dependentStepId $dependentStepId exists in dependent job $dependentJobId", e)
            false
        } else Future.successful(true)).map(isValid => {
          if (!isValid)
            JobActionStepStatus.StepNotInDiagram -> "The specified dependent step is not a part of the diagram"
          else
            JobActionStepStatus.Success -> "A dependency can be added"
        })
    }

    logger.debug(s"Result is $response")
    response
  }

  /**
   * After the shared checks, an active step cannot be held. If the step already counts as held
   * (without hold-time buffering), a new hold is refused only when this job and step already have
   * a manual hold or an unexpired scheduled hold. A step held only by dependencies, or by an
   * expired scheduled hold, can still be given a hold. orgInfo is not consulted.
   */
  def canAddHold(job: DataStoreJob, stepId: StepId, curStepRecord: Option[JobProgressRecord], orgInfo: OrgInfo, activeHolds: Seq[Hold]): (JobActionStepStatus, String) = {
    val response =
      canAddReleaseHoldInternal(job, stepId, curStepRecord).getOrElse(
        if (curStepRecord.exists(_.stepAction.in(StepAction.AllActive)))
          JobActionStepStatus.AlreadyExecuting -> "The specified step is currently running"
        else if (isHeld(curStepRecord, bufferHoldTime = false)) {
          val jobId = job.jobId
          val exists = activeHolds.exists(hold => {
            val activeHoldType = Hold.getHoldType(hold)
            // curStepRecord.get is defined here because canAddReleaseHoldInternal returned None,
            // which requires a record. The expiry of a scheduled hold is read from the current
            // record's step details rather than from the hold itself.
            val scheduledHoldIsExpired = activeHoldType == HoldType.Scheduled && !jobProgressRecordUtils.isScheduledHoldValid(curStepRecord.get.stepDetails, false)
            hold.jobId == jobId && hold.stepId == stepId && (activeHoldType == HoldType.Manual || (activeHoldType == HoldType.Scheduled && !scheduledHoldIsExpired))
          })
          if (exists)
            JobActionStepStatus.Held -> "The specified step is on hold"
          else
            JobActionStepStatus.Success -> "The specified step can be put on hold"
        }
        else
          JobActionStepStatus.Success -> "The specified step can be put on hold")
    logger.debug(s"Result is $response")
    response
  }

  /**
   * Runs the shared checks, then requires the step to be held, without buffering. For a Dependency
   * release, the exact hold (dependent job, dependent step, step, job) must be among activeHolds.
   * For other hold types, any manual or scheduled hold on the step is enough. Example: releasing a
   * manual hold on a step held only by a dependency returns NotHeld with the manual/scheduled
   * text.
   */
  def canReleaseHold(job: DataStoreJob, stepId: StepId, curStepRecord: Option[JobProgressRecord], orgInfo: OrgInfo, dependentJobId: Option[JobId] = None, dependentStepId: Option[StepId] = None, activeHolds: Seq[Hold] = Seq(), holdType: HoldType = HoldType.Manual): (JobActionStepStatus, String) = {
    val response =
      canAddReleaseHoldInternal(job, stepId, curStepRecord).getOrElse(
        if (!isHeld(curStepRecord, bufferHoldTime = false))
          JobActionStepStatus.NotHeld -> "The specified step is not held"
        else {
          val jobId = job.jobId
          val canRelease =
            if (holdType == HoldType.Dependency)
              activeHolds.exists(activeHold => activeHold.dependentJobId == dependentJobId && activeHold.dependentStepId == dependentStepId &&
                activeHold.stepId == stepId && activeHold.jobId == jobId)
            else
              activeHolds.exists(hold => {
                val activeHoldType = Hold.getHoldType(hold)
                hold.jobId == jobId && hold.stepId == stepId && (activeHoldType == HoldType.Manual || activeHoldType == HoldType.Scheduled)
              })
          if (!canRelease) {
            if (holdType == HoldType.Dependency) JobActionStepStatus.NotHeld -> "The specified dependency does not exist" else JobActionStepStatus.NotHeld -> "The manual/scheduled hold does not exist"
          } else if (holdType == HoldType.Dependency) JobActionStepStatus.Success -> "The specified dependency can be released" else JobActionStepStatus.Success -> "The manual/scheduled hold can be released"
        })
    logger.trace(s"Result is $response")
    response
  }

  // A step counts as held while it has an active hold or unresolved dependencies.
  private def isHeld(curStepRecord: Option[JobProgressRecord], bufferHoldTime: Boolean = true): Boolean = {
     // getHoldInfo returns a triple of held flag, dependency flag and hold details; only the first
     // two are used here. The run, reassign, deactivate and finish checks use the default buffered
     // hold time, while the add and release hold checks pass false.
     curStepRecord.exists(r => {
       val (isHeld, hasDependencies, _) = jobProgressRecordUtils.getHoldInfo(r, bufferHoldTime)
       isHeld || hasDependencies
     })
  }

  /**
   * Decides whether an outgoing path is followed for a given return value. With no return value,
   * only paths without an expression match. With a return value, a path with no expression always
   * matches, and otherwise pathMatches decides. Any exception from evaluation is logged and
   * treated as no match, so a bad expression cannot abort finish. This includes the
   * InvalidArgumentException that pathMatches throws for blank or non-boolean expressions.
   */
  def pathFilter(job: DataStoreJob, user: User, stepId: Option[String] = None, diagram: Option[Diagram] = None, records: LatestJobProgressRecords = new LatestJobProgressRecords(Seq()), expression: Option[String], maybeRetVal: Option[Any])(implicit ctx: RequestContext): Boolean = {
    // Shapes the value for the error log only: the success and failure constants, matched
    // case-insensitively, are shown as their variable names. The expression itself still receives
    // the raw value.
    def getRetVal(retVal: Any): Any = {
      retVal match {
        case _: String =>
          if (retVal.toString.equalsIgnoreCase(StepReturnValue.STEP_SUCCESS)) STEP_SUCCESS_VAR_NAME
          else if (retVal.toString.equalsIgnoreCase(StepReturnValue.STEP_FAILED)) STEP_FAILED_VAR_NAME
          else retVal
        case _: AnyRef =>
          retVal
      }
    }

    maybeRetVal match {
      case Some(retVal) =>
        if (expression.isEmpty) {
          true
        } else {
          try {
            pathMatches(job, user, stepId, diagram, records, expression, retVal)(ctx)
          } catch {
            case expressionException: Exception =>
              logger.error(s"Error evaluating path expression '${expression.getOrElse("null")}' with return value '${getRetVal(retVal)}' : ${expressionException.getMessage}")
              false
          }
        }
      case _ =>
        expression.isEmpty
    }
  }


  /**
    * Evaluate string as arcade expression
    *
    * @param job         Job to use with arcade expression
    * @param user        Requesting user
    * @param stepId      Optional step id
    * @param diagram     Optional diagram of the job
    * @param records     Optional progress records for the job
    * @param maybeExpression Option of arcade expression to evaluate
    * @param returnValue Return value of current step
    * @param ctx         Request context
    * @return Result of the arcade expression
    */
  def pathMatches(job: DataStoreJob, user: User, stepId: Option[String] = None, diagram: Option[Diagram] = None, records: LatestJobProgressRecords = new LatestJobProgressRecords(Seq()),
                  maybeExpression: Option[String], returnValue: Any)(implicit ctx: RequestContext): Boolean = {
    // forall makes an absent expression evaluate to true, while a present one must evaluate to a
    // boolean.
    maybeExpression.forall { expression =>
      // A blank expression throws rather than matching; pathFilter catches this and treats the
      // path as not followed.
      if (StringUtils.isBlank(expression)) {
        throw new InvalidArgumentException("Invalid blank expression")
      }

      logger.trace(s"Evaluating arcade expression $expression with $RETURN_VALUE_VAR_NAME = $returnValue")
      try {
        // The return value is the only variable added to the context. The job, records, step id
        // and diagram make up the rest of the evaluation context for arcadeParser.
        val addedContexts = Map(RETURN_VALUE_VAR_NAME -> returnValue)
        val result = arcadeParser.evaluate(ctx, user, Some(job), records, stepId, diagram, addedContexts, expression, ArcadeParseMode.Standard)
        result match {
          // Only a java.lang.Boolean result is accepted. A result of any other type is logged with
          // its type name and raises InvalidArgumentException.
          case b: java.lang.Boolean =>
            logger.trace(s"Arcade expression $expression evaluated as $b")
            b

          case x: Any =>
            if (x != null && x.getClass != null) {
              logger.error(s"Path expression did not return a boolean. Instead returned a(n) ${x.getClass.getTypeName}")
            } else {
              logger.error(s"Path expression did not return a boolean. Instead returned $x")
            }
            throw new InvalidArgumentException("Invalid expression value type")
        }
      } catch {
        // Errors raised by the parser are rethrown as InvalidArgumentException with the original
        // message, so callers handle a single exception type.
        case e: IllegalArgumentException =>
          logger.error("Invalid return value type")
          throw new InvalidArgumentException(e.getMessage)
        case e: ArcadeException =>
          logger.error(s"Path expression threw ArcadeException ${e.toString}")
          throw new InvalidArgumentException(e.getMessage)
      }
    }
  }

  /**
    * Determine whether all steps leading into stepToActivate are just deactivated. If so, activate.. otherwise, don't
    *
    * @param diagram            Diagram of the job
    * @param stepToActivate     Step id of the step to potentially activate
    * @param jobProgressRecords Latest job progress records of the job
    * @return true if there are unmet dependencies; false otherwise
    */
  private[models] def unmetMerge(diagram: JobDiagram, stepToActivate: String, jobProgressRecords: LatestJobProgressRecords): Boolean = {
    // reversePaths maps each step id to the ids of the steps whose paths lead into it, so the
    // graph can be walked backward from a merge.
    val reversePaths = diagram.reversePaths

    def findDependencies(stepId: String, dependencyAccum: Seq[String] = Nil, visitedNodes: Set[String] = Set()): (Seq[String], Set[String]) = {
      logger.trace(s"Examining steps leading into $stepId")
      val inputs = reversePaths.getOrElse(stepId, Set())
      // Find any upstream steps that aren't completed
      inputs.foldLeft(dependencyAccum, visitedNodes) { (opTuple, stepId) =>
        // The fold threads the pair of dependencies found and nodes visited through every input.
        // The visited set stops cycles and keeps a shared upstream step from being counted twice.
        val (newDependencies, newVisitedNodes) = opTuple
        if (newVisitedNodes.contains(stepId)) {
          logger.trace(s"Already visited step $stepId")
          (newDependencies, newVisitedNodes)
        } else {
          val updatedVisitedNodes = newVisitedNodes + stepId
          val currentStepRecord = jobProgressRecordUtils.getCurrentStepRecord(jobProgressRecords, stepId)
          currentStepRecord match {
            case Some(x) if x.stepAction == StepAction.Completed =>
              logger.trace(s"Step ${x.stepId} is completed")
              (newDependencies, updatedVisitedNodes)
            case Some(x) if x.stepAction != StepAction.Deactivated =>
              logger.trace(s"Step ${x.stepId} is active. Adding to list of dependencies")
              (newDependencies :+ stepId, updatedVisitedNodes)
            case _ =>
              // A predecessor with no current record, or one that is Deactivated, lies on a branch
              // that was not taken or was switched off. The walk continues past it to its own
              // predecessors, looking for an active step that may still arrive here.
              findDependencies(stepId, newDependencies, updatedVisitedNodes)
          }
        }
      }
    }

    // Example: with inputs A and B leading into merge M, if A is Completed and B is Activated,
    // findDependencies returns [B] and M is not activated yet. Once B is also Completed the list
    // is empty and M activates. A step with a single input is never blocked, and one with no
    // inputs finds nothing upstream.
    val inputs = reversePaths.getOrElse(stepToActivate, Set())
    // If only one step leading up, then no unmet dependencies
    if (inputs.size == 1) {
      false
    } else {
      // If more than one step leading up, then activate if and only if all steps leading to step are deactivated - otherwise don't change anything
      logger.trace(s"More than one step leading into step $stepToActivate. Examining whether there are unmet dependencies.")
      val (dependencies, _) = findDependencies(stepToActivate)
      // If there are incomplete steps somewhere in the graph leading up to this step, we must wait for those to finish
      if (dependencies.nonEmpty) {
        logger.debug(s"Not activating merge step $stepToActivate until parallel steps ${dependencies.mkString(", ")} are complete")
      }
      dependencies.nonEmpty
    }
  }

  /**
    * After a dependency is released, run any immediate steps with this job that are dependent on the dependency.
    *
    * @param jobId    Job id of the job to advance
    * @param stepIds  Step ids of the steps to execute
    * @param orgInfo  Organization information of the organization to which the job belongs
    * @param ctx      Request context
    * @return Response for all steps involved and whether the operation was all successful overall
    */
  def runAfterDependency(jobId: String, stepIds: Option[Seq[String]], orgInfo: OrgInfo)(implicit ctx: RequestContext): Future[JobActionResponse] = {
    // Run steps
    jobsDB.getJob(jobId).flatMap(job => run(job, stepIds, orgInfo, afterDependency = true))
  }

  /**
    * Tries to run the steps in the specified job.
    *
    * @param job         Job to run
    * @param stepIds     Option of steps to run. If empty, runs all current steps
    * @param orgInfo     Organization information of the organization to which the job belongs
    * @param ctx         Request context
    * @return Response for all steps involved and whether the operation was all successful overall
    */
  def run(job: DataStoreJob, stepIds: Option[Seq[String]], orgInfo: OrgInfo)(implicit ctx: RequestContext): Future[JobActionResponse] = run(job, stepIds, orgInfo, afterDependency = false)

  /**
    * Tries to run the steps in the specified job.
    *
    * @param job             Job to run
    * @param stepIds         Option of steps to run. If empty, runs all current steps
    * @param orgInfo         Organization information of the organization to which the job belongs
    * @param afterDependency Whether attempting to run steps after a dependency is released
    * @param ctx             Request context
    * @return Response for all steps involved and whether the operation was all successful overall
    */
  private def run(job: DataStoreJob, stepIds: Option[Seq[String]], orgInfo: OrgInfo, afterDependency: Boolean)(implicit ctx: RequestContext): Future[JobActionResponse] = {
    // Cleared inside the callbacks of refused steps and read only in the final yield, after
    // Future.sequence has completed every step future.
    var allSuccess = true
    val jobId = job.jobId
    logger.trace(s"Trying to run steps $stepIds on job $jobId")
    // Get step information
    for {
      // Get latest progress of the job
      jobProgressRecords <- jobsDB.getLatestJobProgress(jobId)

      // Assume running current step if no step id is provided
      fullStepIds = stepIds.getOrElse(jobProgressRecordUtils.getCurrentStepIds(jobProgressRecords).toList)

      // Get diagram of the job
      diagram <- jobsDB.getJobDiagram(job.diagram, job.diagramVersion)

      // Process each step
      stepResponses <- {
        // Step futures are started together, one per id, and are awaited as a group by
        // Future.sequence below.
        val stepResponseFutures = {
          // Don't do anything if no steps are provided
          if (fullStepIds.isEmpty) {
            // With no requested or current steps, the response is a single NoActiveStep entry with
            // an empty step id.
            allSuccess = false
            Seq(Future.successful(JobActionStepResponse("", NoActiveStep, "The job does not have an active step")))
          } else {
            fullStepIds.map { stepId =>
              val curStepRecord = jobProgressRecordUtils.getCurrentStepRecord(jobProgressRecords, stepId)
              // canRunStep requires the step to be assigned to the requesting user. When finish
              // auto-runs a new step, orgInfo carries the user who finished the previous step.
              // activateNextSteps assigns the new step to that user when the path is Unassigned or
              // assigned to a group the user belongs to.
              canRunStep(job, stepId, curStepRecord, orgInfo) match {
                // If step can be run...
                case (Succeeded, desc) =>
                  // Run the step
                  logger.trace(s"Executing step $stepId in job $jobId")
                  // A step missing from the diagram throws inside the Future chain. This fails the
                  // whole run Future rather than producing a response for that step.
                  val step: Step = DiagramUtils.findStep(diagram.diagramDetails.steps, stepId) getOrElse (throw new WorkflowException(s"Unable to find step $stepId in job $jobId"))
                  for {
                    // Check scheduled step vs implicit execution (dependency release)
                    maybeDepStepStatus <- {
                      // If running after a dependency is released...
                      if (afterDependency && step.schedule.isDefined) {
                        // After a dependency release, a scheduled step is held on its schedule
                        // rather than run at once. The first entry of getCurrentSteps supplies the
                        // assignment for that hold. canRunStep is then checked again against the
                        // records updated with the new hold record. If there is no current step,
                        // nothing is scheduled and the step proceeds as if it had no schedule.
                        val maybeCurrentStep = jobProgressRecordUtils.getCurrentSteps(jobProgressRecords, diagram.diagramDetails.steps).headOption
                        // Create schedule to run step
                        maybeCurrentStep.map { c =>
                          handleScheduledStep(job, Some(step), c, diagram, jobProgressRecords, step.schedule.get, orgInfo).map { x =>
                            val updatedRecords = jobProgressRecords.updateWith(x)
                            val newCurStepRecord = jobProgressRecordUtils.getCurrentStepRecord(updatedRecords, stepId)
                            canRunStep(job, stepId, newCurStepRecord, orgInfo)
                          }
                        }.map {
                          _.map(Some(_))
                        }.getOrElse(Future.successful(None))
                      }
                      // Can only run non-automatic steps explicitly
                      else if (afterDependency && !step.automatic) {
                        // When called after a dependency release, steps that are not automatic are
                        // refused with StepNotAuto. Explicit run calls skip both of these
                        // branches.
                        Future.successful(Some((StepNotAuto, "Only steps set to auto-execute will be run automatically after the dependency is released")))
                      } else {
                        Future.successful(None)
                      }
                    }

                    newRecord <- {
                      maybeDepStepStatus match {
                        // Still can't run any step that isn't success
                        case Some((depStatus, depDesc)) if depStatus != Succeeded =>
                          // Some(Success) from the second check is not handled here; it falls
                          // through to the execute branch, just like None.
                          logger.trace(s"Step $stepId in job $jobId is still blocked even though a dependency was just released: $depDesc")
                          Future.successful(JobActionStepResponse(stepId, depStatus, depDesc))

                        // Either the step has been scheduled or the step is able to be executed explicitly
                        case _ =>
                          logger.trace(s"Step is of type ${step.action.actionType}")

                          // Get the actor to handle the step execution
                          val stepActor = stepFactory.getStepActor(step.action.actionType)

                          // Log step as started in the database
                          logAction(jobId, stepId, Some(orgInfo.user.username), AssignedType.User, StepAction.Started, None, None, None, orgInfo.user.username).map { newRecord =>
                            // A Started write that returns None throws inside map. This fails the
                            // step's Future, and with it the Future.sequence, before any
                            // notification or execute message is sent.
                            newRecord.getOrElse(throw new WorkflowException(s"Failed to write execution status of step $stepId of job $jobId"))
                            // Send step notification message
                            val notification = Notification(MessageType.StepStarted, StartStepNotificationMessage(job.jobId, Seq(stepId), Some(step.automatic)))
                            // Order here: notify StepStarted, tell the step actor to execute with
                            // callbackActor as sender, then delete any scheduled task named in the
                            // original record's hold details. curStepRecord is defined because
                            // canRunStep succeeded. The response is built without waiting for the
                            // step to run.
                            notificationEngine ! SendNotification(ctx.itemId, notification)

                            // Tell job step actor to start executing step
                            stepActor.tell(StepExecuteMessage(StepExecutionInfo(jobId, stepId, ctx.itemId, orgInfo), step.action.args, StepHelp(step.helpText, step.helpUrl)), callbackActor)

                            // We can delete the scheduled task record now that we have fulfilled its purpose
                            deleteScheduledTaskForRecord(orgInfo.user.username, curStepRecord.get)

                            JobActionStepResponse(stepId, JobActionStepStatus.Success, desc)
                          }
                      }
                    }
                  } yield newRecord

                // A refused step keeps canRunStep's status and message, and clears the overall
                // success flag.
                case (x, desc) =>
                  allSuccess = false
                  Future.successful(JobActionStepResponse(stepId, x, desc))
              }
            }
          }
        }

        // Responses keep the order of fullStepIds, and any failed step Future fails the whole
        // result.
        Future.sequence(stepResponseFutures)
      }

    } yield {
      JobActionResponse(allSuccess, stepResponses)
    }
  }

  /**
    * Tries to stop the steps in the specified job.
    *
    * @param job        Job to stop
    * @param stepIds    Option of steps to stop. If empty, runs all current steps
    * @param ctx        Request context
    * @return Response for all steps involved and whether the operation was all successful overall
    */
  def stop(job: DataStoreJob, stepIds: Option[Seq[String]])(implicit ctx: RequestContext): Future[JobActionResponse] = {
    var allSuccess = true
    // Unlike run, stop resolves orgInfo itself from the request token.
    for {
      // Retrieve organization info
      orgInfo <- org.getPortalInfo(ctx.token)

      jobId = job.jobId
      _ = logger.trace(s"Trying to stop steps $stepIds on job $jobId")

      diagram <- jobsDB.getJobDiagram(job.diagram, job.diagramVersion)

      // Get latest progress of the job
      jobProgressRecords <- jobsDB.getLatestJobProgress(jobId)

      // Assume running current step if no step id is provided
      fullStepIds = stepIds.getOrElse(jobProgressRecordUtils.getCurrentStepIds(jobProgressRecords).toList)

      // A plain value in the for, not a generator, so the per-step futures are built here and
      // awaited by the stepResponses generator below.
      stepResponseFuture = {
        // Don't do anything if no steps are provided
        if (fullStepIds.isEmpty) {
          allSuccess = false
          Future.successful(Seq(JobActionStepResponse("", JobActionStepStatus.NoActiveStep, "The job does not have an active step")))
        } else {
          Future.sequence(fullStepIds.map { stepId =>
            // canStopStep lets only Running or WaitingForInfo steps through, after the shared
            // closed, current, assignment and finished checks.
            canStopStep(job, stepId, jobProgressRecords, orgInfo) match {
              // Only try to stop step if step is running
              case (Succeeded, desc) =>
                logger.trace(s"Stopping step $stepId in job $jobId")
                // Find the step from the diagram
                val step = DiagramUtils.findStep(diagram.diagramDetails.steps, stepId) getOrElse (throw JobExecutionException(s"Failed to find step $stepId of job $jobId"))
                // The step's action type picks the actor kind that executed it, so the stop
                // message goes to the same kind of actor.
                val stepActor = stepFactory.getStepActor(step.action.actionType)

                // Retrieve progress info for the step
                val stepProgress = jobProgressRecordUtils.getCurrentStepRecord(jobProgressRecords, stepId)

                // Get step details from the datastore json
                val stepDetails = Try {
                  // Recovers the step-specific details that startRunning stored inside
                  // RunningStepDetails. Missing, unparsable or non-matching JSON gives None, and
                  // Try also turns a Json.parse exception into None, so the stop message is still
                  // sent.
                  stepProgress
                    .flatMap(_.stepDetails)
                    .map(Json.parse)
                    .flatMap(_.validate[RunningStepDetails].asOpt)
                    .flatMap(_.details)
                } getOrElse {
                  logger.error("Failed to get step details")
                  None
                }

                // Set step to Stopping status
                logAction(jobId, stepId, Some(orgInfo.user.username), AssignedType.User, StepAction.Stopping, None, None, None, orgInfo.user.username).map { newRecord =>
                  // Tell the step to stop executing
                  newRecord.getOrElse(throw new WorkflowException(s"Failed to write execution status of step $stepId of job $jobId"))
                  // Send step notification message
                  val notification = Notification(MessageType.StepStopping, StepNotificationMessage(job.jobId, Seq(stepId)))
                  // Progress is set to Stopping before the actor is told. The final state is
                  // written later by doneStopping when the stop completes.
                  notificationEngine ! SendNotification(ctx.itemId, notification)

                  // The stop message carries the original action args and the recovered details,
                  // so the actor can find the work it started.
                  stepActor.tell(StepStopMessage(StepExecutionInfo(jobId, stepId, ctx.itemId, orgInfo), step.action.args, stepDetails), callbackActor)
                  JobActionStepResponse(stepId, JobActionStepStatus.Success, desc)
                }

              // An error occurred, so just return the response
              case (x, desc) =>
                allSuccess = false
                Future.successful(JobActionStepResponse(stepId, x, desc))
            }
          })
        }
      }

      // Wait for all the futures for each step to complete
      stepResponses <- stepResponseFuture

    } yield JobActionResponse(allSuccess, stepResponses)
  }

  /**
    * Called once the step is actually finished stopping
    *
    * @param jobId       Job id of the job to alter
    * @param stepId      Step id of the step to finish stopping
    * @param orgInfo     Organization info of the organization to which the job belongs
    * @param isCancelled Whether the stop is a result of a cancelled job
    * @param ctx         Request context
    * @return Future boolean of whether the job progress was successfully updated
    */
  def doneStopping(jobId: String, stepId: String, orgInfo: OrgInfo, isCancelled: Boolean)(implicit ctx: RequestContext): Future[Boolean] = {
    // A cancel returns the step to Activated with StepCancelled details, so it can be run again. A
    // pause leaves it Stopped with StepPaused details, which canFinishStep accepts for finishing.
    val (msgType, actionType, msgCode) = {
      // Step was cancelled
      if (isCancelled) {
        (MessageType.StepCancelled, StepAction.Activated, None)
      } else {
        (MessageType.StepPaused, StepAction.Stopped, None)
      }
    }

    logger.trace(s"Stopped step $stepId in job $jobId. Updating progress")
    // Add entry to StepPaused or StepCancelled to the log
    val stepDetails = StoppedStepDetails(msgType, msgCode)
    // logAction reads these details back to pick the history entry. An Activated write with
    // StepCancelled records Cancelled, and a Stopped write with StepPaused records Paused.
    logAction(jobId, stepId, Some(orgInfo.user.username), AssignedType.User, actionType, Some(Json.toJson(stepDetails).toString()), None, None, orgInfo.user.username).map { newRecord =>
      // A write that returns None fails the Future before the notification is sent.
      newRecord.getOrElse(throw new WorkflowException(s"Failed to write execution status of step $stepId of job $jobId"))

      // Throw error if applicable
      if (msgCode.isDefined) {
        throw msgCode.get
      }

      // Send step notification message
      val msg = StepNotificationMessage(jobId, Seq(stepId))
      val notification = Notification(msgType, msg)
      notificationEngine ! SendNotification(ctx.itemId, notification)

      // Return response indicating success
      true
    }
  }

  /**
    * Signals that a step has started running.
    *
    * @param jobId          Job id of the step
    * @param stepId         Step id to update
    * @param orgInfo        Organization information of the organization to which the job belongs
    * @param allowedActions Allowed actions the user can take from this state
    * @param details        Optional step-specific details
    * @param ctx            Request context
    * @return Future boolean of whether the job progress was successfully updated
    */
  def startRunning(jobId: String, stepId: String, orgInfo: OrgInfo, allowedActions: AllowedStepActions.ValueSet, details: Option[String] = None)(implicit ctx: RequestContext): Future[Boolean] = {
    // The notification is sent before the Running record is written and does not wait for it. The
    // allowed actions and step details are stored as RunningStepDetails JSON, which stop later
    // parses back to pass the details to the stopping actor.
    logger.trace(s"Writing StepRunning for step $stepId in job $jobId")
    val runningDetails = RunningStepDetails(allowedActions, details)

    // Send step notification message
    val notification = Notification(MessageType.StepProgress, StepProgressNotificationMessage(jobId, Seq(stepId), "StepRunning", allowedActions))
    notificationEngine ! SendNotification(ctx.itemId, notification)

    for {
      // Add entry to StepRunning to the log
      _ <- logAction(jobId, stepId, Some(orgInfo.user.username), AssignedType.User, StepAction.Running, Some(Json.toJson(runningDetails).toString()), None, None, orgInfo.user.username)

      // Return response indicating success
    } yield true
  }

  /**
    * Signals that a step has completed or has entered a specific state.
    *
    * @param jobId                Job id of the step
    * @param stepId               Step id to update
    * @param orgInfo              Organization information of the organization to which the job belongs
    * @param returnValue          Result of the step to use when evaluating paths
    * @param stepOutputs          Additional outputs from the step that can be used as input values later in the workflow
    * @param failed               Whether the step has completed unsuccessfully
    * @param stepStoppedDetails   Details of the step having stopped. Defaults to StepStopped
    * @param ctx                  Request context
    * @return Future boolean of whether the job progress was successfully updated
    */
  def doneRunning(jobId: String, stepId: String, orgInfo: OrgInfo, returnValue: Option[Any] = None, stepOutputs: Option[StepOutputs] = None, failed: Boolean = false, stepStoppedDetails: StoppedStepDetails = defaultStepStoppedDetails)(implicit ctx: RequestContext): Future[Boolean] = {
    // Called when a step's execution ends. A Manual step without proceedNext is never marked
    // Stopped here, and the call returns false. Other steps are written Stopped with the given
    // details. For proceedNext steps, finish is then called with STEP_FAILED as the return value
    // when failed is set, so paths keyed on failure can be followed. The result is always false
    // when failed is true.
    logger.trace(s"Stopping step $stepId in job $jobId with details=$stepStoppedDetails, returnValue=$returnValue, stepOutput=$stepOutputs")

    for {
      job <- jobsDB.getJob(jobId)
      diagram <- jobsDB.getJobDiagram(job.diagram, job.diagramVersion)

      step = DiagramUtils.findStep(diagram.diagramDetails.steps, stepId)

      // Check if we're trying to stop a manual step
      disallowStop = step.exists(s => s.action.actionType.equalsIgnoreCase("Manual") && !s.proceedNext)

      // Step is still active, so we can stop
      stopped <- {
        // For a blocked manual step nothing is written or sent, and the step keeps its current
        // state for the user to finish.
        if (disallowStop) {
          Future.successful(false)
        } else {
          // Log status to datastore
          logAction(jobId, stepId, Some(orgInfo.user.username), AssignedType.User, StepAction.Stopped, Some(Json.toJson(stepStoppedDetails).toString()), None, None, orgInfo.user.username).map { jobProgress =>
            // Send step notification message
            if (jobProgress.isDefined) {
              // Update history aspect
              if (!step.exists(_.proceedNext)) {
                // A Finished history entry is written here only for steps that do not proceed. For
                // proceedNext steps, the stopped history message is passed to finish as
                // precedingHistory instead.
                jobHistoryEngine ! JobHistoryMessage(jobId, Some(stepId), orgInfo.user.username, JobHistoryAction.Finished, None, ctx)
              }

              // Update notification aspect
              val msgCode = stepStoppedDetails.msgCode.getOrElse("")
              // The notification carries the stop detail type (for example StepError), the message
              // code, and whether the step proceeds on its own.
              val notification = Notification(stepStoppedDetails.detailType, StepMessageNotificationMessage(jobId, stepId, msgCode, step.exists(_.proceedNext)))
              notificationEngine ! SendNotification(ctx.itemId, notification)

              logger.trace(s"Updated job progress for job $jobId, step $stepId to StepAction.Stopped")
            }

            // Return true if update was successful
            jobProgress.isDefined
          }
        }
      }

      // For a proceedNext step that was stopped, finish completes it and follows its paths.
      // Otherwise the step stays Stopped for the user to finish, and the result is just !failed.
      response <- {
        // If we're supposed to proceed from the step, then finish the job if we successfully stopped and we didn't stop a manual step
        if (step.exists(_.proceedNext)) {
          // Errored stops are recorded in history as Error, and all other stops as Finished.
          val historyActionType = if (stepStoppedDetails.detailType == MessageType.StepError) JobHistoryAction.Error else JobHistoryAction.Finished

          // Signal that the step has been stopped
          val stoppedHistoryMessage = JobHistoryMessage(jobId, Some(stepId), orgInfo.user.username, historyActionType, None, ctx)
          if (stopped) {
            // Finish the job
            finish(job, Some(Seq(stepId)), orgInfo, if (failed) Some(StepReturnValue.STEP_FAILED) else returnValue, stepOutputs, Some(stoppedHistoryMessage)).map { r =>
              // With no matching path, finish writes no Completed history, so the stopped history
              // message is sent directly here. A NoMatchingPaths warning notification follows only
              // when the step did not fail.
              val nonMatchingPaths = r.stepResponses.filter {
                _.status == NoMatchingPaths
              }
              if (nonMatchingPaths.nonEmpty) {
                jobHistoryEngine ! stoppedHistoryMessage
                if (!failed) {
                  val noNextStepNotification = Notification(MessageType.StepWarningStopped, StepMessageNotificationMessage(jobId, stepId, "NoMatchingPaths"))
                  notificationEngine ! SendNotification(ctx.itemId, noNextStepNotification)
                }
              }
              // Fail the step if an exception was encountered
              if (failed) false else r.success
            }
          } else {
            Future.successful(false)
          }
        } else Future.successful(!failed)
      }

    } yield {
      // Error state should override stop successful state and return false
      if (failed) false else response
    }
  }


  /**
    * Finishes current step through executing current path or explicitly state stepId and returnString (returnValue) to finish step through completed path
    *
    * Newly activated automatic steps are run afterwards
    *
    * @param job                            The job to finish steps on
    * @param stepIds                        Optional the specific step(s) to finish
    * @param orgInfo                        The org the request originates in and the user information
    * @param returnValue                    The raw return value of the completed step (e.g. "Success"), if not running a specific path
    * @param stepOutputs                    Outputs of the completed step
    * @param precedingHistory               History message preceding the completion
    * @return Response with the result for each step
    */
  def finish(job: DataStoreJob, stepIds: Option[Seq[String]], orgInfo: OrgInfo,
             returnValue: Option[Any] = Some(StepReturnValue.STEP_SUCCESS), stepOutputs: Option[StepOutputs] = None,
             precedingHistory: Option[JobHistoryMessage] = None)
            (implicit ctx: RequestContext): Future[JobActionResponse] = {
    // Result of finishing one step: the progress records after that step's writes, the ids of
    // newly activated steps (used for auto-execution at the end), and the job, possibly updated
    // with a new status or closed flag.
    case class ActivatedStepsReturn(updatedProgressRecords: LatestJobProgressRecords, activatedSteps: Seq[String],
                                    updatedJob: DataStoreJob)

    // Collects the ids finished with Success across the sequential fold. Comparing its size with
    // fullStepIds.size gives the overall success flag.
    val successfulSteps = mutable.ArrayBuffer[String]()
    // Carries status and closed changes from one finished step into the next, because the fold
    // finishes steps one after another.
    var varJob = job

    // Takes the first non-empty default final status among the map's entries for the template, or
    // None if none is defined.
    def getFinalJobStatus(jobTemplateId: String): Future[Option[String]] = {
      configDB.getJobTemplateDefaultFinalStatuses(Seq(jobTemplateId)).map { jobTemplateStatusMap =>
        jobTemplateStatusMap.flatMap(_._2).headOption
      }
    }

    // Completes one step and activates its successors. When canFinishStep refuses, or no path can
    // be followed, it returns the unchanged records and job with a non-Success response.
    def finishStep(job: DataStoreJob, stepId: String, diagram: JobDiagram, jobProgressRecords: LatestJobProgressRecords,
                   returnValue: Option[Any], orgInfo: OrgInfo):
    Future[(ActivatedStepsReturn, JobActionStepResponse)] = {
      val jobId = job.jobId
      canFinishStep(job, stepId, diagram, jobProgressRecords, orgInfo) match {
        case (JobActionStepStatus.Success, desc) =>
          logger.trace(s"Finishing step $stepId in job $jobId")
          // The return value is stringified and stored inside the step outputs JSON, so later
          // expressions and steps can read it from the Completed record.
          val returnString = returnValue.map(_.toString)
          val stepOutput = stepOutputs.getOrElse(StepOutputs(None)).copy(returnValue = returnString)
          val stepOutputString = Json.toJson(stepOutput).toString()

          val finishedStep = DiagramUtils.findStep(diagram.diagramDetails.steps, stepId).get
          logger.trace(s"Determining which paths from ${finishedStep.paths} for $jobId to follow out of $stepId (${finishedStep.name})")

          // A Completed record that is not yet stored is merged into the records before paths are
          // evaluated, so expressions see this step as completed with its outputs. The real record
          // is written only if the step can go on.
          val completedJobProgressRecord = JobProgressRecord(jobId, finishedStep.id, Some(orgInfo.user.username),
            AssignedType.User, ZonedDateTime.now(), StepAction.Completed, None, Some(stepOutputString))
          val futureJobProgressRecords = jobProgressRecords.updateWith(completedJobProgressRecord)

          // Every path is tested, and all matching paths are followed, which is how parallel
          // branches start.
          val matchingPaths = finishedStep.paths
            .filter(p => pathFilter(job, orgInfo.user, Some(stepId), Some(diagram),
              futureJobProgressRecords, p.expression, returnValue))

          // Example: if every outgoing path's expression evaluates false for the return value,
          // nothing is written, the step keeps its current state, and the response is
          // NoMatchingPaths.
          if (finishedStep.paths.nonEmpty && matchingPaths.isEmpty) {
            // There are paths leading out of the step, but none of them match the return code
            logger.error(s"There are no steps leading out of $stepId (${finishedStep.name}) in $jobId which match the return code")
            Future.successful((ActivatedStepsReturn(jobProgressRecords, Seq(), job),
              JobActionStepResponse(stepId, JobActionStepStatus.NoMatchingPaths, "No paths match return code")))
          } else if (finishedStep.paths.isEmpty && returnValue.contains(StepReturnValue.STEP_FAILED)) {
            // A final step with no outgoing paths that failed is not completed, so the failure
            // cannot close the job.
            logger.error(s"Step $stepId (${finishedStep.name}) failed and there are no paths leading out of the step")
            Future.successful((ActivatedStepsReturn(jobProgressRecords, Seq(), job),
              JobActionStepResponse(stepId, JobActionStepStatus.NoMatchingPaths, "Not finishing branch where last step failed")))
          } else {
            logger.trace(s"Finishing step $stepId, returnValue=$returnValue, returnString=$returnString, stepOutput=$stepOutput, stepOutputString=$stepOutputString")
            for {
              maybeProgressRecord <- logAction(jobId, stepId, Some(orgInfo.user.username), AssignedType.User,
                StepAction.Completed, None, returnString, stepOutput = Some(stepOutputString), orgInfo.user.username)
              newProgressRecord = maybeProgressRecord
                .getOrElse(throw new JobExecutionException(s"Failed to write execution status of step ${finishedStep.name} of job $jobId"))
              updatedRecords = jobProgressRecords.updateWith(newProgressRecord)
              // logAction writes no history for Completed, so the Completed entry is sent here
              // with the return string and any preceding history message from doneRunning.
              _ = jobHistoryEngine ! JobHistoryMessage(jobId, Some(stepId), orgInfo.user.username, JobHistoryAction.Completed,
                returnString, ctx, precedingHistory)
              // With outgoing paths, dependencies waiting on this step are released in the
              // background while the matching successors are activated.
              activatedReturn <- if (finishedStep.paths.nonEmpty) {
                // No need to wait, just clean up in background
                dependencyManagerActor ! ReleaseDependenciesForStep(jobId, stepId, orgInfo, callbackActor, ctx)
                activateNextSteps(job, matchingPaths, diagram, orgInfo)
              } else {
                // No current steps remain, so the job is closed
                if (jobProgressRecordUtils.getCurrentStepIds(updatedRecords).isEmpty) {
                  // A last step closes the job only when no other step remains current in the
                  // updated records, so a finished parallel branch leaves the job open. Closing
                  // sets the template's default final status, triggers CloseJob activities, and
                  // returns a job copy with closed = 1.
                  val jobTemplateId = job.jobTemplateId
                  val jobTemplateIdMap: Map[String, Option[String]] = Map(jobId -> Some(jobTemplateId))

                  val result = for {
                    finalStatus <- getFinalJobStatus(jobTemplateId)
                    _ <- jobsDB.closeJobs(Seq(jobId), finalStatus = finalStatus, messageCode = None)
                    _ <- activityManager.triggerActivities(ActivityTypeName.CloseJob, jobTemplateIdMap, orgInfo)
                  } yield ActivatedStepsReturn(updatedRecords, Seq(), job.copy(closed = 1))

                  // No need to wait, just clean up in background
                  dependencyManagerActor ! ReleaseDependenciesForJob(jobId, orgInfo, callbackActor, ctx)
                  // The job-level dependency release and the Closed history entry are sent at
                  // once, without waiting for the close write in result.
                  jobHistoryEngine ! JobHistoryMessage(jobId, Some(finishedStep.id), orgInfo.user.username,
                    JobHistoryAction.Closed, None, ctx)
                  result
                } else {
                  // No need to wait, just clean up in background
                  dependencyManagerActor ! ReleaseDependenciesForStep(jobId, stepId, orgInfo, callbackActor, ctx)
                  // Other branches are still current, so only dependencies on this step are
                  // released.
                  Future.successful(ActivatedStepsReturn(updatedRecords, Seq(), job))
                }
              }
            } yield {
              // Appended only after every write for this step has succeeded.
              successfulSteps += stepId
              (activatedReturn, JobActionStepResponse(stepId, JobActionStepStatus.Success, desc))
            }
          }
        // A refused step leaves the records and job unchanged and keeps canFinishStep's status.
        case (status, desc) =>
          logger.trace(s"Unable to finish $stepId. Reason: $desc")
          Future.successful((ActivatedStepsReturn(jobProgressRecords, Seq(), job),
            JobActionStepResponse(stepId, status, desc)))
      }
    }

    // Writes the active record for a step with a dependency and places the step on hold
    def handleDependentStep(jobId: String, step: CurrentStep, hold: Hold): Future[JobProgressRecord] = {
      // Writes Activated first, then asks the database to turn that record into a dependency-held
      // record. If that returns None, a warning is logged and the plain Activated record is
      // returned. The Held history entry is sent only when a held record comes back.
      val stepId = step.stepId.get
      for {
        activeRecord <- writeActiveRecord(jobId, stepId, step, orgInfo)
        holdId = hold.holdId
        _ = logger.trace(s"New step $stepId has a dependency (id = $holdId), so placing it on hold")
        record <- jobsDB.addDependencyRecord(activeRecord)
          .map(_.map { x =>
            jobHistoryEngine ! JobHistoryMessage(jobId, step.stepId, orgInfo.user.username, JobHistoryAction.Held,
              Some(holdId), ctx)
            x
          }.getOrElse({
            logger.warn(s"Unable to place hold on step $stepId in job $jobId which has a dependency")
            activeRecord
          }))
      } yield record
    }

    // Activates a step: puts it on hold if it has a dependency, schedules it if it has a schedule,
    // otherwise writes an active record
    def activateStep(jobId: String, fullStep: Option[Step], step: CurrentStep, diagram: JobDiagram,
                     jobProgressRecords: LatestJobProgressRecords): Future[JobProgressRecord] = {
      // Only the first active dependency is used, and a dependency takes precedence over any
      // schedule on the step.
      val stepId = step.stepId.get

      for {
        holds <- jobsDB.getActiveDependencies(jobId, step.stepId.get)
        maybeHold = holds.headOption
        record <- maybeHold match {
          case Some(hold) =>
            handleDependentStep(jobId, step, hold)

          case None =>
            val maybeSchedule = fullStep.flatMap(_.schedule)
            maybeSchedule match {
              case Some(schedule) =>
                handleScheduledStep(job, fullStep, step, diagram, jobProgressRecords, schedule, orgInfo)

              case None =>
                writeActiveRecord(jobId, stepId, step, orgInfo)
            }
        }
      } yield record
    }

    /**
      * Activates the next set of steps in the workflow
      * Paths leading to a merge that is not yet met are skipped
      *
      * @param job            The job to finish steps on
      * @param matchingPaths  Path(s) which we are following
      * @param diagram        The diagram which details the workflow
      * @param orgInfo        The org the request originates in and the user information
      * @return [[ActivatedStepsReturn]] object containing the updated records, activated steps and updated job
      */
    def activateNextSteps(job: DataStoreJob, matchingPaths: Seq[StepPath], diagram: JobDiagram,
                          orgInfo: OrgInfo): Future[ActivatedStepsReturn] = {
      // Merge filtering, assignment, activation, the job status update and activities happen in
      // that order, each using the result of the previous step.
      val jobId = job.jobId
      val steps = diagram.diagramDetails.steps

      for {
        // Records are read again here, so the Completed record just written by finishStep is
        // visible to unmetMerge.
        jobProgressRecords <- jobsDB.getLatestJobProgress(jobId)

        // Paths whose next step is a merge still waiting on other branches are dropped. The merge
        // is activated later, when the last branch reaching it finishes.
        pathsExcludingUnmetMerge = matchingPaths.filterNot(p => unmetMerge(diagram, p.nextStep, jobProgressRecords))

        _ = logger.trace(s"Following paths ${pathsExcludingUnmetMerge.map(_.nextStep).mkString(", ")}")
        stepsToActivate = pathsExcludingUnmetMerge.map { r =>
          // A path's assignedTo is evaluated as an expression with parseStrict, and a failed
          // evaluation makes the assignment Unassigned. A path without assignedTo keeps its
          // configured type with no assignee.
          val t: Option[(AssignedType, Option[String])] = r.assignedTo.map { a =>
            arcadeParser.parseStrict(ctx, orgInfo.user, Some(job), jobProgressRecords,
              Some(r.nextStep))(a).map(x => (r.assignedType, Some(x))).getOrElse((AssignedType.Unassigned, None))
          }
          // An absent forceGroupAssignment counts as false.
          val forceGroupAssignment = r.forceGroupAssignment.getOrElse(false)
          val (assignedTypeVal, assignedToVal): (AssignedType, Option[String]) = t.getOrElse((r.assignedType, r.assignedTo))
          val (assignedTo, assignedType, assignedTypeChanged): (Option[String], AssignedType, Boolean) =
            // Rules in order: Unassigned goes to the current user; a group the user belongs to
            // without force also goes to the current user; anything else goes to the evaluated
            // target, with Reassigned history when that is not the current user. Example: a path
            // to group G with the user in G and force false gives the step to the user and changes
            // nothing. With force true the step goes to G and is counted as changed.
            if (assignedTypeVal == AssignedType.Unassigned) {
              logger.trace(s"Path leading to ${r.nextStep} is Unassigned. Not updating assignment")
              (Some(orgInfo.user.username), AssignedType.User, false)
            // Assigned to a group the user belongs to and not forced: keep the current user
            } else if (assignedTypeVal == AssignedType.Group && !forceGroupAssignment &&
              assignedToVal.exists(rAssignedTo => orgInfo.user.groups.exists(_.exists(_.idEquals(rAssignedTo))))) {
              logger.trace(s"Path leading to ${r.nextStep} is assigned to a group the user belongs to. Not updating assignment")
              (Some(orgInfo.user.username), AssignedType.User, false)
            } else {
              // If assigning to someone other than the current user, record a reassignment
              val changed = if (!assignedToVal.exists(_ == orgInfo.user.username)) {
                jobHistoryEngine ! JobHistoryMessage(jobId, None, orgInfo.user.username, JobHistoryAction.Reassigned,
                  assignedToVal, ctx)
                true
              } else {
                false
              }
              logger.trace(s"Updating branch $assignedTypeVal assignment to $assignedToVal, changed=$changed")
              (assignedToVal, assignedTypeVal, changed)
            }
          // fullStep is None if the diagram lacks the next step. The step is then activated
          // without schedule checks and without a step name.
          val fullStep = DiagramUtils.findStep(steps, r.nextStep)
          (fullStep, CurrentStep(Some(r.nextStep), assignedTo, assignedType, fullStep.map(_.name)), assignedTypeChanged)
        }
        _ = logger.trace(s"Activating new steps ${stepsToActivate.map(_._2.stepId.getOrElse("Unknown Step")).mkString(", ")}")

        // All next steps are activated concurrently, each against the records read above.
        newActivatedRecords <- Future.sequence(stepsToActivate.map {
          case (fullStep, currentStep, _) =>
            activateStep(jobId, fullStep, currentStep, diagram, jobProgressRecords)
        })

        updatedRecords = jobProgressRecords.updateWith(newActivatedRecords)

        _ = logger.trace(s"Updating job $jobId")
        // Only the first status among the followed paths is written to the job. Example: paths
        // carrying statuses Review then QA set the job to Review, and paths with no status leave
        // it unchanged.
        statuses = pathsExcludingUnmetMerge.flatMap(_.status)

        success <- if (statuses.nonEmpty) jobsDB.updateJobStatus(jobId, statuses.head) else Future.successful(false)
        // The in-memory job copy takes the new status only when the database update reports
        // success.
        updatedJob = if (success) job.copy(jobStatus = statuses.head) else job

        // AssignJob activities run once per call if any activated step's assignment counted as
        // changed.
        _ <- if (stepsToActivate.exists(_._3)) {
          activityManager.triggerActivities(ActivityTypeName.AssignJob, updatedJob, orgInfo)
        } else {
          Future.successful(Done)
        }
      } yield ActivatedStepsReturn(updatedRecords, stepsToActivate.flatMap(_._2.stepId), updatedJob)
    }

    // Steps are finished one at a time by foldLeftFutures. Each uses the records and job left by
    // the previous step, so the closed flag and current records reflect earlier steps in the same
    // call.
    for {
      diagram <- jobsDB.getJobDiagram(job.diagram, job.diagramVersion)
      jobId = job.jobId
      _ = logger.trace(s"Trying to finish steps $stepIds on job $jobId")
      jobProgressRecords <- jobsDB.getLatestJobProgress(jobId)
      fullStepIds: Seq[String] = stepIds.getOrElse {
        val x = jobProgressRecordUtils.getCurrentStepIds(jobProgressRecords).toList
        logger.debug(s"Finishing all current steps: ${x.mkString(",")}")
        x
      }
      (finishResult, finishRecords) <- FutureHelpers.foldLeftFutures(jobProgressRecords)(fullStepIds) { (stepId, records) =>
        // finishStep receives the job as updated by earlier steps, for example closed by a
        // previous last step.
        finishStep(varJob, stepId, diagram, records, returnValue, orgInfo).map {
          case (ActivatedStepsReturn(updatedProgress, newSteps, newJob), responses) =>
            // Merges this step's updated records into the records folded so far, and these feed
            // the next step's checks.
            val updatedRecords = records.updateWith(updatedProgress)
            logger.trace(s"Updated progress = $updatedRecords")
            varJob = newJob
            ((newSteps, responses), updatedRecords)
        }
      }
    } yield {
      // Each fold element pairs the newly activated step ids with the step's response, and unzip
      // separates the two lists.
      val (newStepsNested: Seq[Seq[String]], stepResponses: Seq[JobActionStepResponse]) = finishResult.unzip
      val newSteps = newStepsNested.flatten

      // One StepFinished notification covers every successfully finished step, together with the
      // job's resulting current steps and status.
      if (stepResponses.exists(_.status == JobActionStepStatus.Success)) {
        val currentSteps = jobProgressRecordUtils.getCurrentSteps(finishRecords, diagram.diagramDetails.steps)
        val notification = Notification(MessageType.StepFinished, FinishStepNotificationMessage(varJob.jobId,
          successfulSteps, currentSteps, varJob.jobStatus))
        logger.trace(s"Sending notification: $notification")
        notificationEngine ! SendNotification(ctx.itemId, notification)
      }

      // Steps left in an error state after finishing are each reported again with their stop
      // detail type and message code.
      val errorSteps = jobProgressRecordUtils.getErrorSteps(finishRecords)
      logger.trace(s"Steps with errors: $errorSteps")

      errorSteps.foreach { case (stepId, stepStoppedDetails) =>
        val fullStep = DiagramUtils.findStep(diagram.diagramDetails.steps, stepId)
        val notification = Notification(stepStoppedDetails.detailType, StepMessageNotificationMessage(jobId, stepId,
          stepStoppedDetails.msgCode.getOrElse(""), fullStep.exists(_.proceedNext)))
        notificationEngine ! SendNotification(ctx.itemId, notification)
      }

      // Newly activated automatic steps are run in the background, and the response does not wait
      // for them. If the request carries an original token, that token is used unless an advanced
      // license is present, in which case the current token is kept. The request context is
      // rebuilt with the chosen token.
      newSteps.filter(s => DiagramUtils.findStep(diagram.diagramDetails.steps, s).exists(_.automatic)).foreach { s =>
        val newOrgInfo = orgInfo.originalToken.map { originalToken =>
          if (!licenseUtils.hasAdvancedLicense()) {
            logger.trace(s"Auto-executing step $s using original token")
            orgInfo.copy(token = originalToken)
          } else {
            logger.trace(s"Using advanced license to auto-execute step $s with long-lived token")
            orgInfo
          }
        }.getOrElse {
          logger.trace(s"Auto-executing step $s")
          orgInfo
        }
        run(job, Some(Seq(s)), newOrgInfo)(ctx.copy(newOrgInfo.token))
      }

      // Success means every requested step finished. Example: finishing two steps where one has no
      // matching path gives success false, with both responses included.
      if (fullStepIds.isEmpty) {
        JobActionResponse(success = false, Seq(JobActionStepResponse("", JobActionStepStatus.NoActiveStep, "The job does not have an active step")))
      } else {
        JobActionResponse(successfulSteps.size == fullStepIds.size, stepResponses)
      }
    }
  }


  /**
    * Set the current step of a job
    */
  def setCurrent(job: DataStoreJob, stepIds: Option[Seq[String]], orgInfo: OrgInfo)
                (implicit ctx: RequestContext): Future[JobActionResponse] = {
    // Exactly one step id is required. The check throws synchronously, before any Future is
    // created.
    if (stepIds.isEmpty || stepIds.get.length != 1) {
      throw InvalidArgumentException(s"Must specify a single step ID to set as current")
    }

    val jobId = job.jobId
    val stepIdToActivate = stepIds.get.head

    /**
      * Private helper method to deactivate the current step[s] (if any) of the job, returning either a list of
      * unsuccessful step responses (if a step cannot be deactivated) or a list of deactivated step IDs (if no
      * failures are encountered)
      */
    def deactivateCurrentSteps(jobProgressRecords: LatestJobProgressRecords) = {
      // All or nothing: every current step must pass canDeactivateStep before any is written
      // Deactivated. Left carries the failed responses, Right the deactivated ids, and
      // Right(empty) means nothing was current.
      val stepIdsToDeactivate = jobProgressRecordUtils.getCurrentStepIds(jobProgressRecords).toList
      val deactivate = for (s <- stepIdsToDeactivate) yield {
        val stopResult = canDeactivateStep(job, s, jobProgressRecords, orgInfo)
        new JobActionStepResponse(s, stopResult._1, stopResult._2)
      }
      val unableToDeactivate = deactivate.filter(_.status != JobActionStepStatus.Success)
      if (stepIdsToDeactivate.isEmpty) {
        Future.successful(Right(Seq()))
      }
      else if (unableToDeactivate.nonEmpty) {
        Future.successful(Left(unableToDeactivate))
      }
      else {
        // Deactivated writes run concurrently. A write that returns None throws and fails the
        // whole setCurrent Future.
        Future.sequence(stepIdsToDeactivate.map(stepId =>
          logAction(jobId, stepId, Some(orgInfo.user.username), AssignedType.User, StepAction.Deactivated, None, None,
            None, orgInfo.user.username).map(_.getOrElse(throw new WorkflowException(s"Failed to write execution status of step $stepId of job $jobId")))
        )).map(_ => Right(stepIdsToDeactivate))
      }
    }

    for {
      diagram <- jobsDB.getJobDiagram(job.diagram, job.diagramVersion)
      // The target step is validated against the job's diagram before anything is written.
      _ = if (DiagramUtils.findStep(diagram.diagramDetails.steps, stepIdToActivate).isEmpty) {
        throw new InvalidArgumentException(s"Step $stepIdToActivate is not a valid step for job $jobId")
      }
      jobProgressRecords <- jobsDB.getLatestJobProgress(jobId)
      deactivatedResult <- deactivateCurrentSteps(jobProgressRecords)

      (success, stepResponse) <- deactivatedResult match {
        case Right(deactivatedSteps) =>
          logger.trace(s"Deactivated steps ${deactivatedSteps.mkString(",")} on job $jobId. Now activating step $stepIdToActivate")

          for {
            // Written with no details, so logAction records Activated history for the new current
            // step.
            newRecord <- logAction(jobId, stepIdToActivate, Some(orgInfo.user.username), AssignedType.User, StepAction.Activated, None, None,
              None, orgInfo.user.username)
            _ = newRecord.getOrElse(throw new WorkflowException(s"Failed to write execution status of step $stepIdToActivate of job $jobId"))
            // Current steps are computed from the new record alone, so the notification lists only
            // the newly current step.
            currentStep = jobProgressRecordUtils.getCurrentSteps(LatestJobProgressRecords(newRecord.toSeq), diagram.diagramDetails.steps)

            // SetCurrentStep activities are awaited before the notification is sent.
            _ <- activityManager.triggerActivities(ActivityTypeName.SetCurrentStep, Map(job.jobId -> Some(job.jobTemplateId)), orgInfo)
          } yield {
            val notification = Notification(MessageType.StepFinished, FinishStepNotificationMessage(jobId, deactivatedSteps,
              currentStep, job.jobStatus))
            logger.trace(s"Sending notification: $notification")
            notificationEngine ! SendNotification(ctx.itemId, notification)

            val stepResponse = JobActionStepResponse(stepIdToActivate, JobActionStepStatus.Success, "The specified step was set as current")
            (true, Seq(stepResponse))
          }
        case Left(failedToDeactivate) =>
          logger.debug(s"Unable to deactivate steps on $jobId: $failedToDeactivate")
          Future.successful((false, failedToDeactivate))
      }
    } yield JobActionResponse(success, stepResponse)
  }

  /**
   * Treats a dependency as already met when the dependent job is closed, when the step is not in
   * its diagram, or when the step's last progress record is in StepAction.AllDone. Example: an
   * open job whose step last shows Activated gives false. A closed job gives true, because no
   * diagram is loaded and hasStep is false.
   */
  private def isStepComplete(jobId: String, stepId: String, ctx: RequestContext): Future[Boolean] = {
    logger.trace(s"Checking whether step $stepId on job $jobId is already complete")
    for {
      dependentJob <- jobsDB.getJobBasic(jobId)(ctx)
      diagram <- if (dependentJob.closed == 0) {
        jobsDB.getJobDiagram(dependentJob.diagram, dependentJob.diagramVersion)(ctx).map(Some(_))
      }
      else {
        logger.trace(s"Job is already closed")
        Future.successful(None)
      }
      hasStep = diagram.exists(d => DiagramUtils.findStep(d.diagramDetails.steps, stepId).isDefined)
      maybeJobProgressRecords <- if (!hasStep) {
        logger.trace("Step does not exist in job")
        Future.successful(None)
      } else {
        jobsDB.getJobProgressByStep(jobId, stepId, ctx)
          .map(records => if (records.nonEmpty) Some(records) else None)
      }
    } yield {
      // The last record from getJobProgressByStep is taken as the step's latest state.
      !hasStep || maybeJobProgressRecords.exists(records => StepAction.AllDone.contains(records.last.stepAction))
    }
  }

  /**
   * Adds, for each given step (or each current step), a dependency on another job or on a step in
   * it. A job depending on itself throws before any lookup.
   */
  def addDependency(job: DataStoreJob,
                    stepIds: Option[Seq[String]],
                    dependentJobId: String,
                    maybeDependentStepId: Option[String],
                    orgInfo: OrgInfo)(implicit ctx: RequestContext): Future[JobActionResponse] = {
    var allSuccess = true
    val jobId = job.jobId
    logger.debug(s"Trying to add dependencies for step(s) $stepIds for job $jobId")

    if (job.jobId == dependentJobId) {
      throw InvalidArgumentException(s"Invalid dependency. A job cannot be dependent on itself")
    }

    // Whether the dependency is already met is computed once for all steps. A met dependency is
    // still stored, but no DependencyAdded or Held history and no notification are sent.
    for {
      // if a specific step is specified, make sure it isn't already complete
      dependencyAlreadyMet <- maybeDependentStepId match {
        case Some(dependentStepId) => isStepComplete(dependentJobId, dependentStepId, ctx)
        case None => jobsDB.getJobBasic(dependentJobId).map(_.closed == 1)
      }
      _ = if (dependencyAlreadyMet) {
        logger.trace(s"Dependency on ${maybeDependentStepId.map("step " + _ + " in ").getOrElse("")}job $dependentJobId is already met")
      }

      jobProgressRecords <- jobsDB.getLatestJobProgress(jobId)
      activeHolds <- jobsDB.getActiveHolds(jobId)
      diagram <- jobsDB.getJobDiagram(job.diagram, job.diagramVersion)
      fullStepIds = stepIds.getOrElse(jobProgressRecordUtils.getCurrentStepIds(jobProgressRecords).toList)
      stepResponseFutures = {
        if (fullStepIds.nonEmpty) {
          // Each step is checked and stored concurrently, and a refused step clears the overall
          // success flag.
          for (stepId <- fullStepIds) yield {
            val maybeRecord = jobProgressRecordUtils.getCurrentStepRecord(jobProgressRecords, stepId)
            for {
              (status, desc) <- canAddDependency(job, stepId, diagram.diagramDetails.steps, maybeRecord, dependentJobId, maybeDependentStepId, activeHolds)
              // Each hold gets a new unique id from stringUtils, and that id is also used as the
              // history detail.
              results <- if (status == JobActionStepStatus.Success) {
                logger.debug(s"Putting step $stepId in job $jobId on hold")
                val holdId = stringUtils.uniqueId()
                // put the step on hold
                val activeStep = maybeRecord.forall(r => !StepAction.AllDone.contains(r.stepAction))
                // Only a current, unfinished record is passed on to be held. With no record or a
                // finished one, the dependency is stored without touching progress, and
                // activateStep picks it up when the step is reached.
                val activeRecord = (if (activeStep) maybeRecord else None)
                jobsDB.addDependency(jobId, stepId, holdId, orgInfo.user.username, activeRecord,
                  dependentJobId, maybeDependentStepId, dependencyAlreadyMet).map { _ =>
                  // finally, log the action in the job's history
                  if (!dependencyAlreadyMet) {
                    jobHistoryEngine ! JobHistoryMessage(jobId, Some(stepId), orgInfo.user.username, JobHistoryAction.DependencyAdded, Some(holdId), ctx)
                    // Held history and the StepHeld notification are sent only when the step was
                    // active and not already Held. Adding a dependency to a held step therefore
                    // sends only the DependencyAdded entry.
                    if (activeStep && maybeRecord.exists(_.stepAction != StepAction.Held)) {
                      jobHistoryEngine ! JobHistoryMessage(jobId, Some(stepId), orgInfo.user.username, JobHistoryAction.Held, Some(holdId), ctx)

                      val notification = Notification(MessageType.StepHeld, StepHeldNotificationMessage(job.jobId, Seq(stepId), None,
                        None, Some(true)))
                      notificationEngine ! SendNotification(ctx.itemId, notification)
                    }
                  }
                  JobActionStepResponse(stepId, JobActionStepStatus.Success, "The specified dependency was added")
                }
              } else {
                allSuccess = false
                Future.successful(JobActionStepResponse(stepId, status, desc))
              }
            } yield results
          }
        } else {
          allSuccess = false
          Seq(Future.successful(JobActionStepResponse("",
            JobActionStepStatus.NoActiveStep, "The job does not have an active step")))
        }
      }
      stepResponses <- Future.sequence(stepResponseFutures)
    } yield JobActionResponse(allSuccess, stepResponses)
  }

  /**
   * Releases a dependency of each given step (or each current step) on another job or step by
   * delegating to the dependency manager actor.
   */
  def releaseDependency(job: DataStoreJob,
                        stepId: Option[Seq[String]],
                        dependentJobId: String,
                        maybeDependentStepId: Option[String],
                        orgInfo: OrgInfo)(implicit ctx: RequestContext): Future[JobActionResponse] = {
    val jobId = job.jobId
    var allSuccess = true

    for {
      jobProgressRecords <- jobsDB.getLatestJobProgress(jobId)
      activeRecords <- jobsDB.getActiveHolds(jobId)
      fullStepIds = stepId.getOrElse(jobProgressRecordUtils.getCurrentStepIds(jobProgressRecords).toList)

      stepResponseFutures = if (fullStepIds.nonEmpty) {
        for (s <- fullStepIds) yield {
          val maybeRecord = jobProgressRecordUtils.getCurrentStepRecord(jobProgressRecords, s)
          // canReleaseHold with HoldType.Dependency requires the exact hold to be active. Its
          // shared checks also require a record, so maybeRecord.get below is defined.
          canReleaseHold(job, s, maybeRecord, orgInfo, Some(dependentJobId), maybeDependentStepId, activeRecords, HoldType.Dependency) match {
            case (JobActionStepStatus.Success, _) =>
              // ask the DependencyManagerActor to release the dependency
              implicit val timeout: Timeout = Timeout(30.seconds)
              // The ask uses a 30-second timeout. A slow or missing reply fails this step's Future
              // and with it the whole result. The reply content is ignored.
              val msg = ReleaseDependency(jobId, s, dependentJobId, maybeDependentStepId, orgInfo, maybeRecord.get.stepAssignedTo,
                maybeRecord.get.stepAssignedType, callbackActor)
              (dependencyManagerActor ask msg).map { _ =>
                JobActionStepResponse(s, JobActionStepStatus.Success, "The specified step had its hold released")
              }

            case (status, desc) =>
              allSuccess = false
              Future.successful(JobActionStepResponse(s, status, desc))
          }
        }
      } else {
        allSuccess = false
        Seq(Future.successful(JobActionStepResponse("",
          JobActionStepStatus.NoActiveStep, "The job does not have an active step")))
      }
      stepResponses <- Future.sequence(stepResponseFutures)
    } yield JobActionResponse(allSuccess, stepResponses)
  }

  /**
   * Holds each step for which canAddHold succeeds. A scheduledRelease time makes the hold
   * scheduled, and without one it is manual.
   */
  def addHold(job: DataStoreJob,
              stepIds: Option[Seq[String]],
              scheduledRelease: Option[ZonedDateTime],
              orgInfo: OrgInfo)(implicit ctx: RequestContext): Future[JobActionResponse] = {
    var allSuccess = true
    val jobId = job.jobId
    logger.trace(s"Trying to put steps $stepIds on hold for job $jobId")
    for {
      jobProgressRecords <- jobsDB.getLatestJobProgress(jobId)
      activeHolds <- jobsDB.getActiveHolds(jobId)
      fullStepIds = stepIds.getOrElse(jobProgressRecordUtils.getCurrentStepIds(jobProgressRecords).toList)

      stepResponseFutures = if (fullStepIds.nonEmpty) {
        for (stepId <- fullStepIds) yield {
          val maybeRecord = jobProgressRecordUtils.getCurrentStepRecord(jobProgressRecords, stepId)
          canAddHold(job, stepId, maybeRecord, orgInfo, activeHolds) match {
            case (JobActionStepStatus.Success, _) =>
              logger.trace(s"Putting step $stepId in job $jobId on hold")
              // Each hold gets a new unique id, which is also sent as the history detail.
              val holdId = stringUtils.uniqueId()
              // put the step on hold
              val record = maybeRecord.get
              // maybeRecord is defined because canAddHold's shared checks require a current
              // record.
              jobsDB.addHold(jobId, stepId, holdId, orgInfo.user.username, record, scheduledRelease).map { _ =>
                // finally, log the action in the job's history
                jobHistoryEngine ! JobHistoryMessage(jobId, Some(stepId), orgInfo.user.username, JobHistoryAction.Held, Some(holdId), ctx)

                // Held history is always written, but the StepHeld notification is sent only when
                // the step was not already Held, so a second hold does not notify again.
                if (record.stepAction != StepAction.Held) {
                  val isManual = scheduledRelease.isEmpty
                  val notification = Notification(MessageType.StepHeld, StepHeldNotificationMessage(job.jobId, Seq(stepId), scheduledRelease,
                    Some(isManual), None))
                  notificationEngine ! SendNotification(ctx.itemId, notification)
                }
                // With no step ids given, the whole job is being held, and the text says so.
                if (stepIds.isDefined) {
                  JobActionStepResponse(stepId, JobActionStepStatus.Success, "The specified step was put on hold")
                } else {
                  JobActionStepResponse(stepId, JobActionStepStatus.Success, "The specified job was put on hold")
                }
              }

            case (status, desc) =>
              // When the whole job was targeted, each refused step is reported with the job-level
              // on-hold text, whatever its status.
              val updatedDesc = if (stepIds.isEmpty) "The specified job is on hold" else desc
              allSuccess = false
              Future.successful(JobActionStepResponse(stepId, status, updatedDesc))
          }
        }
      }
      else {
        allSuccess = false
        Seq(Future.successful(JobActionStepResponse("", JobActionStepStatus.NoActiveStep, "The job does not have an active step")))
      }
      stepResponses <- Future.sequence(stepResponseFutures)
    } yield JobActionResponse(allSuccess, stepResponses)
  }


  /**
   * Reads the task id from the record's hold details (unbuffered) and asks the task scheduler to
   * delete it without waiting. Failures are logged as warnings and do not reach the caller. A
   * record without a task id does nothing.
   */
  private def deleteScheduledTaskForRecord(currentUser: String, record: JobProgressRecord)(implicit ctx: RequestContext): Unit = {
    val maybeTaskId = jobProgressRecordUtils.getHoldInfo(record, false)._3.flatMap( details => details.taskId)
    maybeTaskId.foreach { taskId =>
      logger.debug(s"Deleting task schedule for $taskId for user $currentUser")
      taskScheduler.deleteTask(currentUser, taskId).recover {
        case e: Exception =>
          logger.warn(s"Unable to delete scheduled task $taskId for user $currentUser. Error: ${e.getMessage}")
      }
    }
  }

  /**
   * Releases a manual or scheduled hold on each given step (or each current step). The holds still
   * active afterwards decide the new state. With none left, the step becomes Activated, with
   * Activated history and a StepHoldReleased notification. With some left, it stays Held.
   */
  def releaseHold(job: DataStoreJob, stepIds: Option[Seq[String]], orgInfo: OrgInfo)(implicit ctx: RequestContext): Future[JobActionResponse] = {
    var allSuccess: Boolean = true
    val jobId = job.jobId

    logger.trace(s"Trying to release holds on steps $stepIds for job ${job.jobId}")
    for {
      jobProgressRecords <- jobsDB.getLatestJobProgress(job.jobId)
      activeHolds <- jobsDB.getActiveHolds(jobId)
      fullStepIds = stepIds.getOrElse(jobProgressRecordUtils.getCurrentStepIds(jobProgressRecords).toList)
      stepResponseFutures: Seq[Future[JobActionStepResponse]] = {
        if (fullStepIds.nonEmpty) {
          fullStepIds.map { stepId =>
            val maybeRecord = jobProgressRecordUtils.getCurrentStepRecord(jobProgressRecords, stepId)
            val canRelease = canReleaseHold(job, stepId, maybeRecord, orgInfo, None, None, activeHolds, HoldType.Manual)
            if (canRelease._1 == JobActionStepStatus.Success) {
              logger.trace(s"Putting step $stepId in job $jobId on hold")
              val currentUser = orgInfo.user.username
              val record = maybeRecord.get
              for {
                holdId <- jobsDB.releaseHold(jobId, stepId, currentUser, record.stepAssignedTo, record.stepAssignedType)
                allHolds <- jobsDB.getActiveHolds(jobId, stepId)
                remainingHolds = allHolds.filter { hold =>
                  val holdType = Hold.getHoldType(hold)
                  if (holdType == HoldType.Scheduled) {
                    // A scheduled hold with no release time, or with one still in the future,
                    // counts as remaining. Example: a release time of 10:00 checked at 11:00 is
                    // ignored, while checked at 09:00 it keeps the step Held.
                    hold.scheduledRelease.forall( _.compareTo(dateTimeFactory.now()) > 0)
                  }
                  else {
                    true
                  }
                }
                // Written straight to jobsDB rather than through logAction, so this write records
                // no history. The Activated history is sent explicitly below.
                maybeUpdatedJpr <- if (remainingHolds.isEmpty) {
                  jobsDB.writeJobProgress(jobId, stepId, record.stepAssignedTo, record.stepAssignedType, StepAction.Activated, None, None)
                }
                else {
                  // The step stays Held, with new HoldDetails JSON written as its details.
                  val stepDetails = HoldDetails(None, None, Some(true), None)
                  jobsDB.writeJobProgress(jobId, stepId, record.stepAssignedTo, record.stepAssignedType, StepAction.Held, Some(Json.toJson(stepDetails).toString()), None)
                }
                updatedJpr = maybeUpdatedJpr.getOrElse(throw new WorkflowDataStoreException("Could not update Job Progress Records"))
              } yield {
                // Any scheduled task named in the old record's hold details is deleted in the
                // background, whatever state the step ends in.
                deleteScheduledTaskForRecord(currentUser, record)
                jobHistoryEngine ! JobHistoryMessage(jobId, Some(stepId), currentUser, JobHistoryAction.HoldReleased, Some(holdId), ctx)
                if (updatedJpr.stepAction == StepAction.Activated) {
                  //Send notification that step is now in progress:
                  jobHistoryEngine ! JobHistoryMessage(jobId, Some(stepId), currentUser, JobHistoryAction.Activated, None, ctx)
                  val notification = Notification(MessageType.StepHoldReleased, StepNotificationMessage(job.jobId, Seq(stepId)))
                  notificationEngine ! SendNotification(ctx.itemId, notification)
                }
                JobActionStepResponse(stepId, JobActionStepStatus.Success, "The specified step had its hold released")
              }
            }
            else {
              allSuccess = false
              Future.successful(JobActionStepResponse(stepId, canRelease._1, canRelease._2))
            }
          }
        }
        else {
          allSuccess = false
          Seq(Future.successful(JobActionStepResponse("", JobActionStepStatus.NoActiveStep, "The job does not have an active step")))
        }
      }
      stepResponses <- Future.sequence(stepResponseFutures)
    } yield {
      JobActionResponse(allSuccess, stepResponses)
    }
  }

  /**
   * Central write for progress records. After a successful write it sends the matching history
   * entry: Started; Deactivated; Activated when there are no details or StepError details, and
   * Cancelled for StepCancelled details; Paused for a Stopped write with StepPaused details.
   * Completed and all other actions send no history, so callers such as finishStep write their
   * own. A None from the write is returned with no history.
   */
  def logAction(jobId: String, stepId: String, username: Option[String], assignedType: AssignedType, stepAction: StepAction, details: Option[String], result: Option[String], stepOutput: Option[String], logUser: String)(implicit ctx: RequestContext): Future[Option[JobProgressRecord]] = {
    jobsDB.writeJobProgress(jobId, stepId, username, assignedType, stepAction, details, stepOutput).map { jobProgress =>
      // record the history entry that matches the written step action
      if (jobProgress.isDefined) {
        stepAction match {
          case StepAction.Started =>
            jobHistoryEngine ! JobHistoryMessage(jobId, Some(stepId), logUser, JobHistoryAction.Started, result, ctx)
          case StepAction.Activated =>
            details match {
              case Some(d) =>
                // The details must parse as StoppedStepDetails; any other detail type in an
                // Activated write sends no history.
                val detailType = Json.parse(d).validate[StoppedStepDetails].handleJsError.detailType
                if (detailType == MessageType.StepCancelled) {
                  jobHistoryEngine ! JobHistoryMessage(jobId, Some(stepId), logUser, JobHistoryAction.Cancelled, result, ctx)
                }
                else if (detailType == MessageType.StepError) {
                  jobHistoryEngine ! JobHistoryMessage(jobId, Some(stepId), logUser, JobHistoryAction.Activated, result, ctx)
                }
              case None =>
                jobHistoryEngine ! JobHistoryMessage(jobId, Some(stepId), logUser, JobHistoryAction.Activated, result, ctx)
            }
          case StepAction.Deactivated =>
            jobHistoryEngine ! JobHistoryMessage(jobId, Some(stepId), logUser, JobHistoryAction.Deactivated, result, ctx)
          case StepAction.Completed =>
          case StepAction.Stopped =>
            details.foreach { d =>
              val detailType = Json.parse(d).validate[StoppedStepDetails].handleJsError.detailType
              detailType match {
                case MessageType.StepPaused =>
                  jobHistoryEngine ! JobHistoryMessage(jobId, Some(stepId), logUser, JobHistoryAction.Paused, result, ctx)
                case _ =>
              }
            }
          case _ =>
        }
      }
      jobProgress
    }
  }

  /**
   * An Activated write that turns None into JobExecutionException, so callers get either a record
   * or a failed Future.
   */
  private def writeActiveRecord(jobId: String, stepId: String, step: CurrentStep, orgInfo: OrgInfo)(implicit ctx: RequestContext): Future[JobProgressRecord] = {
    logAction(jobId, stepId, step.assignedTo, step.assignedType, StepAction.Activated, None, None, None, orgInfo.user.username).map(_.getOrElse(throw new JobExecutionException(s"Failed to activate step ${step.stepName.getOrElse("Unknown Step")} of job $jobId")))
  }

  /**
   * Asks the task scheduler for a release time, and an optional task id, for the step's schedule.
   * On success the step is written Activated and then held until that time, with the task id
   * linked to the hold. On failure the step is still activated. Unless it is a manual step without
   * proceedNext, it is then stopped at once with StepError InvalidSchedule details and Error
   * history.
   */
  private def handleScheduledStep(job: DataStoreJob, fullStep: Option[Step], step: CurrentStep, diagram: JobDiagram, records: LatestJobProgressRecords, schedule: Schedule, orgInfo: OrgInfo)(implicit ctx: RequestContext): Future[JobProgressRecord] = {
    val jobId = job.jobId
    val stepId = step.stepId.get
    logger.trace(s"New step $stepId has a schedule, so placing it on hold")

    // Expressions in the schedule are evaluated against this job, its records and diagram, with no
    // extra variables.
    val parser = (x: String) => arcadeParser.evaluate(ctx, orgInfo.user, Some(job), records, Some(stepId), Some(diagram), Map(), x, ArcadeParseMode.Standard)
    // Try captures synchronous exceptions from scheduleStep, including expression errors, so they
    // reach the Failure branch instead of escaping the method.
    Try(taskScheduler.scheduleStep(orgInfo.user.username, jobId, stepId, schedule, parser)).tryToFuture.transformWith {
      case Success((scheduledRelease, taskId)) =>
        taskId match {
          case Some(t) => logger.trace(s"Step $stepId was scheduled to be automatically run @ $scheduledRelease. Task Id: $t")
          case None => logger.trace(s"Step $stepId is held until $scheduledRelease without automatic execution")
        }
        val holdId = stringUtils.uniqueId

        for {
          maybeJPR <- logAction(jobId, stepId, step.assignedTo, step.assignedType, StepAction.Activated, None, None, None, orgInfo.user.username)
          currentJpr = maybeJPR.getOrElse(throw new JobExecutionException(s"Failed to generate a job progress record"))
          // If addHold returns None, the Activated record is returned, and the Held history is
          // still sent.
          maybeRecord <- jobsDB.addHold(jobId, stepId, holdId, orgInfo.user.username, currentJpr, Some(scheduledRelease), taskId)
        } yield {
          jobHistoryEngine ! JobHistoryMessage(jobId, step.stepId, orgInfo.user.username, JobHistoryAction.Held, Some(holdId), ctx)
          maybeRecord.getOrElse(currentJpr)
        }

      case Failure(e) =>
        val error = e.getMessage
        logger.warn(s"Unable to determine scheduled release date for scheduled step $stepId of job $jobId. Error: ${error}")
        for {
          activated <- writeActiveRecord(jobId, stepId, step, orgInfo)
          //if the step is a manual step and not set to auto-proceed to the next, don't auto-stop it. Else, auto-stop it with an error
          disallowStop = if (fullStep.isDefined) fullStep.get.action.actionType.equalsIgnoreCase("Manual") && !fullStep.get.proceedNext else false
          // The error details let canFinishStep finish the step only when it proceeds to the next
          // step. Other steps stay stopped with the error.
          out <- if (!disallowStop) {
            logger.trace(s"Stopping step $stepId of job $jobId with error since schedule had error")
            val stepStoppedDetails = StoppedStepDetails(MessageType.StepError, Some("InvalidSchedule"), Some(error))
            for {
              maybeRecord <- logAction(jobId, stepId, Some(orgInfo.user.username), AssignedType.User, StepAction.Stopped, Some(Json.toJson(stepStoppedDetails).toString()), None, None, orgInfo.user.username)
            } yield {
              val record = maybeRecord.getOrElse(throw new JobExecutionException(s"Failed to stop step ${step.stepName.getOrElse("Unknown Step")} of job $jobId"))
              jobHistoryEngine ! JobHistoryMessage(jobId, Some(stepId), orgInfo.user.username, JobHistoryAction.Error, None, ctx)
              record
            }
          }
          else {
            logger.warn(s"Unable to stop step $step of job $jobId as it is a manual step which does not proceed to next. Step will remain as Activated")
            Future.successful(activated)
          }
        } yield out
    }
  }

  /**
   * Marks the step WaitingForInfo, which canFinishStep blocks and canHandleStepResponse accepts,
   * then sends a StepInfoRequired notification. A StepInfoRequiredMessage first has its
   * expressions evaluated against the job; other messages are sent unchanged.
   */
  def requestRequiredInfo(jobId: String, stepId: String, orgInfo: OrgInfo, msg: NotificationMessage)(implicit ctx: RequestContext): Future[Unit] = {
    for {
      newRecord <- logAction(jobId, stepId, Some(orgInfo.user.username), AssignedType.User, StepAction.WaitingForInfo, None, None, None, orgInfo.user.username)
      _ = newRecord.getOrElse(throw new WorkflowException(s"Failed to write execution status of step $stepId of job $jobId"))
      job <- jobsDB.getJob(jobId, ctx)
      // Records are read after the WaitingForInfo write, so expressions see the step in its
      // waiting state.
      records <- jobsDB.getLatestJobProgress(jobId)
      diagram <- jobsDB.getJobDiagram(job.diagram, job.diagramVersion)
    } yield {
      val updatedMsg = msg match {
        case stepInfo: esri.workflow.actors.StepInfoRequiredMessage =>
          logger.trace(s"Records: $records")
          notificationMessageUtility.processStepInfoRequiredArcade(stepInfo, orgInfo.user, job, records, stepId, diagram)
        case _ =>
          msg
      }
      logger.debug(s"Step info message: $updatedMsg")
      val notification = Notification(MessageType.StepInfoRequired, updatedMsg)
      notificationEngine ! SendNotification(ctx.itemId, notification)
    }
  }

  /**
   * Routes a user's response to a step that asked for information. A step missing from the
   * diagram, or a refused check, becomes InvalidDiagramException and fails the Future.
   */
  def handleResponse(response: StepResponseMessage, ctx: RequestContext): Future[Unit] = {
    implicit val c: RequestContext = ctx
    logger.trace(s"Got step info response $response")
    for {
      orgInfo <- org.getPortalInfo(ctx.token)
      job <- jobsDB.getJob(response.jobId, ctx)
      diagram <- jobsDB.getJobDiagram(job.diagram, job.diagramVersion)
      step = DiagramUtils.findStep(diagram.diagramDetails.steps, response.stepId).getOrElse(throw new InvalidDiagramException(s"Step ${response.stepId} does not exist on job ${response.jobId}"))
      // Only steps with the ProGPTool action type accept responses while still Running. All others
      // must be WaitingForInfo.
      allowedOnRunning = step.action.actionType.equalsIgnoreCase("ProGPTool")
      _ = logger.trace(s"Step ${response.stepId} is of type ${step.action.actionType}. AllowedOnRunning = $allowedOnRunning")
      jobProgressRecords <- jobsDB.getLatestJobProgress(response.jobId)
    } yield {
      val canStart = canHandleStepResponse(job, response.stepId, allowedOnRunning, jobProgressRecords, orgInfo)
      if (canStart._1 == JobActionStepStatus.Success) {
        val actor = stepFactory.getStepActor(step.action.actionType)
        val stepExecInfo = StepExecutionInfo(response.jobId, response.stepId, ctx.itemId, orgInfo)
        // The step actor receives the response with the original action args, and replies through
        // callbackActor.
        actor.tell(StepInfoReceivedMessage(stepExecInfo, response, step.action.args), this.callbackActor)
      }
      else {
        throw new InvalidDiagramException(canStart._2)
      }
    }
  }

  /**
   * Asks each step's actor to refresh its status, defaulting to the job's current steps. Responses
   * are built at once, and any refresh result arrives later through callbackActor.
   */
  def refreshStatus(job: DataStoreJob, maybeStepIds: Option[Seq[String]], orgInfo: OrgInfo)(implicit ctx: RequestContext): Future[Seq[JobActionStepResponse]] = {
    for {
      diagram <- jobsDB.getJobDiagram(job.diagram, job.diagramVersion)
      // AdminAny privileges let a user refresh steps assigned to someone else.
      hasAdminAnyPrivileges <- privilegeUtils.checkPrivilegesMatchAny(ctx, Privileges.AdminAny)
      jobProgressRecords <- jobsDB.getLatestJobProgress(job.jobId)
      currentSteps = jobProgressRecordUtils.getCurrentStepRecords(jobProgressRecords)
      stepIds = maybeStepIds.getOrElse(currentSteps.map(_.stepId))
    } yield {
      stepIds.map { stepId =>
        val maybeStep = DiagramUtils.findStep(diagram.diagramDetails.steps, stepId)
        maybeStep match {
          case Some(step) =>
            logger.debug(s"Step Args: ${step.action.args}")
            val username = orgInfo.user.username
            val stepJpr = currentSteps.filter(p => p.stepId == stepId)
            // The assignee must be of the User type and match the requester's username, ignoring
            // case.
            val isAssignedToUser = stepJpr.exists(step => step.stepAssignedType == AssignedType.User && step.stepAssignedTo.exists(_.equalsIgnoreCase(username)))

            if (stepJpr.isEmpty) {
              JobActionStepResponse(stepId, JobActionStepStatus.NoActiveStep, s"No job progress record found for step $stepId")
            }
            else if (!isAssignedToUser && !hasAdminAnyPrivileges) {
              JobActionStepResponse(stepId, JobActionStepStatus.AssignedToDifferentUser, s"User is not assigned to step and is missing privileges: ${Privileges.AdminAny}")
            }
            else {
              val stepActor = stepFactory.getStepActor(step.action.actionType)
              logger.debug(s"Sending refresh status message to $stepActor")
              val msg = StepRefreshMessage(StepExecutionInfo(job.jobId, stepId, ctx.itemId, orgInfo), step.action.args)
              stepActor.tell(msg, this.callbackActor)
              JobActionStepResponse(stepId, JobActionStepStatus.Success, s"Step has been refreshed successfully")
            }

          case None =>
            JobActionStepResponse(stepId, JobActionStepStatus.StepNotInDiagram, s"Cannot find step $stepId in diagram ${diagram.diagramId}")
        }
      }
    }
  }
}
