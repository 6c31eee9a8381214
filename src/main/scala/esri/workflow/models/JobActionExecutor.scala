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

class JobActionExecutor @Inject()(db: Database, org: Organization, stringUtils: WMXStringUtils, stepFactory: StepFactory, actorSystem: ActorSystem, jobProgressRecordUtils: JobProgressRecordUtils, arcadeParser: ArcadeParser, @Named("notificationActor") notificationEngine: ActorRef, dateTimeFactory: ZonedDateTimeFactory, taskScheduler: TaskScheduler, notificationMessageUtility: NotificationMessageUtility, callbackActorFactory: StepCallbackActorFactory, activityManager: ActivityManager, licenseUtils: LicensingUtils, privilegeUtils: PrivilegeUtils, @Named("jobHistoryActor") jobHistoryEngine: ActorRef, @Named("dependencyManagerActor") dependencyManagerActor: ActorRef)(implicit val ec: ExecutionContext) {

  val RETURN_VALUE_VAR_NAME = "$retVal"
  val STEP_FAILED_VAR_NAME = "$stepFailed"
  val STEP_SUCCESS_VAR_NAME = "$stepSuccess"
  val STEP_INFO_MESSAGE = "message"

  private val logger: Logger = Logger(this.getClass)

  /**
   * Created once, when this executor is constructed, and handed this instance.
   */
  val callbackActor: ActorRef = callbackActorFactory.apply(actorSystem, this)
  lazy val jobsDB: JobsDB = db.jobsDB
  lazy val configDB: ConfigDB = db.configDB

  private lazy val defaultStepStoppedDetails: StoppedStepDetails = StoppedStepDetails(MessageType.StepStopped, Some("StepFinished"))

  /**
   * job.jobId must be defined, since the trace and lookup call get on it. No assignment check is
   * made, so any user may reassign.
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

  def canStopStep(job: DataStoreJob, stepId: StepId, jobProgressRecords: LatestJobProgressRecords, orgInfo: OrgInfo): (JobActionStepStatus, String) = {
    val curStepRecord = jobProgressRecordUtils.getCurrentStepRecord(jobProgressRecords, stepId)

    val response =
      canStopInternal(job, stepId, orgInfo, curStepRecord).getOrElse({
        // Only Running and WaitingForInfo steps can be stopped. Started or Stopping steps fall
        // through to NotRunning.
        if (!curStepRecord.exists(_.stepAction.in(Seq(StepAction.Running, StepAction.WaitingForInfo))))
          JobActionStepStatus.NotRunning -> "The specified step is not running"
        else
          JobActionStepStatus.Success -> "The specified step was stopped"
      })
    logger.trace(s"Result is $response")
    response
  }

  def canHandleStepResponse(job: DataStoreJob, stepId: StepId, allowedOnRunning: Boolean, jobProgressRecords: LatestJobProgressRecords, orgInfo: OrgInfo): (JobActionStepStatus, String) = {
    val curStepRecord = jobProgressRecordUtils.getCurrentStepRecord(jobProgressRecords, stepId)

    val response =
      canStopInternal(job, stepId, orgInfo, curStepRecord).getOrElse({
        // A step waiting for info can always take a response. A running step can take one only
        // when allowedOnRunning is set.
        if (!curStepRecord.exists(_.stepAction == StepAction.WaitingForInfo) && (!allowedOnRunning || !curStepRecord.exists(_.stepAction == StepAction.Running)))
          JobActionStepStatus.NotRunning -> "The specified step is not waiting for a response on the job"
        else
          JobActionStepStatus.Success -> "The specified step is handling the step response"
      })
    logger.trace(s"Result is $response")
    response
  }

  def canDeactivateStep(job: DataStoreJob, stepId: StepId, jobProgressRecords: LatestJobProgressRecords, orgInfo: OrgInfo): (JobActionStepStatus, String) = {
    val curStepRecord = jobProgressRecordUtils.getCurrentStepRecord(jobProgressRecords, stepId)

    val response =
      canStopInternal(job, stepId, orgInfo, curStepRecord).getOrElse({
      // Any active state blocks this, not only the running states listed in canRunStep.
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
   * Shared checks for stop, step-response and deactivate. None means all of them passed and the
   * caller applies its own state check.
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
   * Unlike the stop checks, this does not test who the step is assigned to.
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
   * Check order matters: a hold is reported before WaitingForInfo, and a skippable step counts as
   * finishable even when it was never started.
   */
  def canFinishStep(job: DataStoreJob, stepId: StepId, diagram: JobDiagram, jobProgressRecords: LatestJobProgressRecords, orgInfo: OrgInfo): (JobActionStepStatus, String) = {
    val steps = diagram.diagramDetails.steps
    val step = DiagramUtils.findStep(steps, stepId)
    logger.trace(s"Determining whether step $stepId in job ${job.jobId} can be finished")
    val currentUser = orgInfo.user

    val curStepRecord = jobProgressRecordUtils.getCurrentStepRecord(jobProgressRecords, stepId)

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
          // A details string that parses as JSON but does not validate as StoppedStepDetails falls
          // back to StepCancelled, so the step is reported as not running.
          val details = Json.parse(detailsOption).validate[StoppedStepDetails].getOrElse(StoppedStepDetails(MessageType.StepCancelled, None))
          details.detailType match {
            case MessageType.StepCancelled => JobActionStepStatus.NoStartedStep -> "The step is not running"
            case MessageType.StepPaused => JobActionStepStatus.Success -> "The step was finished"
            case MessageType.StepError =>
              // A step that stopped on an error can be finished only when its diagram step allows
              // proceeding to the next step.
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
      JobActionStepStatus.NoActiveStep -> "The job does not have an active step"
  }

  /**
   * Returns a Future because checking a dependent step id needs a database lookup. The other
   * outcomes are decided at once.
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
        def validateDependentStepId(dependentStepId: StepId): Future[Boolean] = {
          jobsDB.getJobBasic(dependentJobId).flatMap(dependentJob => {
            jobsDB.getJobDiagram(dependentJob.diagram, dependentJob.diagramVersion).map(diagram => DiagramUtils.findStep(diagram.diagramDetails.steps, dependentStepId).nonEmpty)
          })
        }

        // A missing or whitespace-only dependent step id means a dependency on the whole job, so
        // the id is not looked up.
        val dependentStepId = maybeDependentStepId.getOrElse("").trim
        (if (!StringUtils.isBlank(dependentStepId)) validateDependentStepId(dependentStepId).recover {
          // If the dependent job or its diagram cannot be loaded, the step id is reported as not
          // in the diagram rather than failing the request.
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
   * Any user may add a hold, because the shared checks do not test step assignment.
   */
  def canAddHold(job: DataStoreJob, stepId: StepId, curStepRecord: Option[JobProgressRecord], orgInfo: OrgInfo, activeHolds: Seq[Hold]): (JobActionStepStatus, String) = {
    val response =
      canAddReleaseHoldInternal(job, stepId, curStepRecord).getOrElse(
        if (curStepRecord.exists(_.stepAction.in(StepAction.AllActive)))
          JobActionStepStatus.AlreadyExecuting -> "The specified step is currently running"
        else if (isHeld(curStepRecord, bufferHoldTime = false)) {
          val jobId = job.jobId
          // Dependency holds never block adding a new hold. Only a manual hold, or a scheduled
          // hold that is still valid, does.
          val exists = activeHolds.exists(hold => {
            val activeHoldType = Hold.getHoldType(hold)
            // curStepRecord is known to be non-empty here, because the shared check returns early
            // when it is empty. Validity is read from the step record's details, not from the
            // hold.
            val scheduledHoldIsExpired = activeHoldType == HoldType.Scheduled && !jobProgressRecordUtils.isScheduledHoldValid(curStepRecord.get.stepDetails, false)
            hold.jobId == jobId && hold.stepId == stepId && (activeHoldType == HoldType.Manual || !scheduledHoldIsExpired)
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

  def canReleaseHold(job: DataStoreJob, stepId: StepId, curStepRecord: Option[JobProgressRecord], orgInfo: OrgInfo, dependentJobId: Option[JobId] = None, dependentStepId: Option[StepId] = None, activeHolds: Seq[Hold] = Seq(), holdType: HoldType = HoldType.Manual): (JobActionStepStatus, String) = {
    val response =
      canAddReleaseHoldInternal(job, stepId, curStepRecord).getOrElse(
        if (!isHeld(curStepRecord, bufferHoldTime = false))
          JobActionStepStatus.NotHeld -> "The specified step is not held"
        else {
          val jobId = job.jobId
          val canRelease =
            if (holdType == HoldType.Dependency)
              // Both dependent ids are Options compared as they are, so None matches only a hold
              // that also has no dependent step.
              activeHolds.exists(activeHold => activeHold.dependentJobId == dependentJobId && activeHold.dependentStepId == dependentStepId &&
                activeHold.stepId == stepId && activeHold.jobId == jobId)
            else
              // A non-dependency release may remove either a manual or a scheduled hold on the
              // step, whatever holdType names.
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
     // Each record may hold any mix of holds and dependencies. Either one is enough to block the
     // step.
     curStepRecord.exists(r => {
       val (isHeld, hasDependencies, _) = jobProgressRecordUtils.getHoldInfo(r, bufferHoldTime)
       isHeld || hasDependencies
     })
  }

  /**
   * Decides whether a path may be taken. With a return value, an empty expression always matches;
   * without one, only an empty expression matches. Any exception while evaluating the expression
   * is logged and treated as no match, so a bad expression never throws out of here.
   */
  def pathFilter(job: DataStoreJob, user: User, stepId: Option[String] = None, diagram: Option[Diagram] = None, records: LatestJobProgressRecords = new LatestJobProgressRecords(Seq()), expression: Option[String], maybeRetVal: Option[Any], ctx: RequestContext): Boolean = {
    // Used only to build the error message: success and failure return strings are shown as their
    // variable names, while any other value is shown as is.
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

}
