package esri.workflow.models

import esri.workflow.WorkflowConstants.Privileges
import esri.workflow.actors.NotificationActor.SendNotification
import esri.workflow.actors._
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.utils.FutureHelpers.FutureHelpersImplicits
import esri.workflow.exceptions._
import esri.workflow.models.arcade.ArcadeParseMode
import esri.workflow.models.da.DataStoreJob
import esri.workflow.models.da.diagram.{DiagramUtils, JobDiagram}
import esri.workflow.models.portal.OrgInfo
import esri.workflow.models.rest.diagram.{Schedule, Step}
import esri.workflow.models.rest.{JobActionResponse, _}
import esri.workflow.models.steps.{StepExecutionInfo, StepInfoReceivedMessage, StepRefreshMessage}
import esri.workflow.utils.JsonHelpers.JsResultValidator
import esri.workflow.utils._
import play.api.libs.json.Json

import scala.concurrent.Future
import scala.util.{Failure, Success, Try}

class JobActionExecutor {

  private def deleteScheduledTaskForRecord(currentUser: String, record: JobProgressRecord)(implicit ctx: RequestContext): Unit = {
    val maybeTaskId = jobProgressRecordUtils.getHoldInfo(record, false)._3.flatMap( details => details.taskId)
    maybeTaskId.foreach { taskId =>
      logger.debug(s"Deleting task schedule for $taskId for user $currentUser")
      // The returned future is not awaited, so a failed task deletion is only logged and never
      // blocks or fails the hold release.
      taskScheduler.deleteTask(currentUser, taskId).recover {
        case e: Exception =>
          logger.warn(s"Unable to delete scheduled task $taskId for user $currentUser. Error: ${e.getMessage}")
      }
    }
  }

  def releaseHold(job: DataStoreJob, stepIds: Option[Seq[String]], orgInfo: OrgInfo)(implicit ctx: RequestContext): Future[JobActionResponse] = {
    // Set to false only while the step list is built, before Future.sequence runs. A step whose
    // release write fails makes the whole future fail rather than clearing this flag.
    var allSuccess: Boolean = true
    val jobId = job.jobId

    logger.trace(s"Trying to release holds on steps $stepIds for job ${job.jobId}")
    for {
      jobProgressRecords <- jobsDB.getLatestJobProgress(job.jobId)
      activeHolds <- jobsDB.getActiveHolds(jobId)
      // With no step ids given, every current step of the job is tried.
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
                // A scheduled hold whose release time has passed no longer counts. A scheduled
                // hold with no release time, or any other hold type, still counts.
                remainingHolds = allHolds.filter { hold =>
                  val holdType = Hold.getHoldType(hold)
                  if (holdType == HoldType.Scheduled) {
                    hold.scheduledRelease.forall( _.compareTo(dateTimeFactory.now()) > 0)
                  }
                  else {
                    true
                  }
                }
                // The step returns to Activated only when no counted holds remain. Otherwise it is
                // rewritten as Held, so other holds keep blocking it.
                maybeUpdatedJpr <- if (remainingHolds.isEmpty) {
                  jobsDB.writeJobProgress(jobId, stepId, record.stepAssignedTo, record.stepAssignedType, StepAction.Activated, None, None)
                }
                else {
                  val stepDetails = HoldDetails(None, None, Some(true), None)
                  jobsDB.writeJobProgress(jobId, stepId, record.stepAssignedTo, record.stepAssignedType, StepAction.Held, Some(Json.toJson(stepDetails).toString()), None)
                }
                // A missing record fails this step's future, and Future.sequence then fails the
                // whole response.
                updatedJpr = maybeUpdatedJpr.getOrElse(throw new WorkflowDataStoreException("Could not update Job Progress Records"))
              } yield {
                // Runs only after both database writes succeed. It uses the record read before the
                // release, which still carries the task id.
                deleteScheduledTaskForRecord(currentUser, record)
                jobHistoryEngine ! JobHistoryMessage(jobId, Some(stepId), currentUser, JobHistoryAction.HoldReleased, Some(holdId), ctx)
                // The Activated history entry and the notification are sent only when the step
                // actually left the Held state.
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
          // With no steps to act on, the response holds one entry with an empty step id.
          Seq(Future.successful(JobActionStepResponse("", JobActionStepStatus.NoActiveStep, "The job does not have an active step")))
        }
      }
      stepResponses <- Future.sequence(stepResponseFutures)
    } yield {
      JobActionResponse(allSuccess, stepResponses)
    }
  }

  def logAction(jobId: String, stepId: String, username: Option[String], assignedType: AssignedType, stepAction: StepAction, details: Option[String], result: Option[String], stepOutput: Option[String], logUser: String)(implicit ctx: RequestContext): Future[Option[JobProgressRecord]] = {
    // History is recorded only after the progress write returns a record. If the write returns
    // None, nothing is logged and the caller sees None.
    jobsDB.writeJobProgress(jobId, stepId, username, assignedType, stepAction, details, stepOutput).map { jobProgress =>
      // record the history entry that matches the written step action
      if (jobProgress.isDefined) {
        stepAction match {
          case StepAction.Started =>
            jobHistoryEngine ! JobHistoryMessage(jobId, Some(stepId), logUser, JobHistoryAction.Started, result, ctx)
          case StepAction.Activated =>
            details match {
              case Some(d) =>
                // Details must be valid JSON here. A parse error fails the returned future even
                // though the progress record was already written.
                val detailType = Json.parse(d).validate[StoppedStepDetails].handleJsError.detailType
                // Activated details of any other type write no history entry.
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
          // Completed writes no history entry here, and Stopped writes one only for a paused step.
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

  private def writeActiveRecord(jobId: String, stepId: String, step: CurrentStep, orgInfo: OrgInfo)(implicit ctx: RequestContext): Future[JobProgressRecord] = {
    logAction(jobId, stepId, step.assignedTo, step.assignedType, StepAction.Activated, None, None, None, orgInfo.user.username).map(_.getOrElse(throw new JobExecutionException(s"Failed to activate step ${step.stepName.getOrElse("Unknown Step")} of job $jobId")))
  }

  private def handleScheduledStep(job: DataStoreJob, fullStep: Option[Step], step: CurrentStep, diagram: JobDiagram, records: LatestJobProgressRecords, schedule: Schedule, orgInfo: OrgInfo)(implicit ctx: RequestContext): Future[JobProgressRecord] = {
    val jobId = job.jobId
    // Throws if the step has no id, before any scheduling or writes happen.
    val stepId = step.stepId.get
    logger.trace(s"New step $stepId has a schedule, so placing it on hold")

    val parser = (x: String) => arcadeParser.evaluate(ctx, orgInfo.user, Some(job), records, Some(stepId), Some(diagram), Map())(x, ArcadeParseMode.Standard)
    // Try turns a synchronous throw from scheduleStep into the Failure branch, so a bad schedule
    // never escapes as an exception.
    Try(taskScheduler.scheduleStep(orgInfo.user.username, jobId, stepId, schedule, parser)).tryToFuture.transformWith {
      case Success((scheduledRelease, taskId)) =>
        taskId match {
          case Some(t) => logger.trace(s"Step $stepId was scheduled to be automatically run @ $scheduledRelease. Task Id: $t")
          case None => logger.trace(s"Step $stepId is held until $scheduledRelease without automatic execution")
        }
        val holdId = stringUtils.uniqueId

        for {
          // The step is activated first, and the hold is then attached to that new record.
          maybeJPR <- logAction(jobId, stepId, step.assignedTo, step.assignedType, StepAction.Activated, None, None, None, orgInfo.user.username)
          currentJpr = maybeJPR.getOrElse(throw new JobExecutionException(s"Failed to generate a job progress record"))
          maybeRecord <- jobsDB.addHold(jobId, stepId, holdId, orgInfo.user.username, currentJpr, Some(scheduledRelease), taskId)
        } yield {
          jobHistoryEngine ! JobHistoryMessage(jobId, step.stepId, orgInfo.user.username, JobHistoryAction.Held, Some(holdId), ctx)
          // If addHold returns nothing, the caller still gets the activated record.
          maybeRecord.getOrElse(currentJpr)
        }

      case Failure(e) =>
        val error = e.getMessage
        logger.warn(s"Unable to determine scheduled release date for scheduled step $stepId of job $jobId. Error: ${error}")
        for {
          // The step is always activated before it may be stopped, so an invalid schedule leaves
          // the step either Activated or Stopped with an InvalidSchedule error.
          activated <- writeActiveRecord(jobId, stepId, step, orgInfo)
          //if the step is a manual step and not set to auto-proceed to the next, don't auto-stop it. Else, auto-stop it with an error
          disallowStop = if (fullStep.isDefined) fullStep.get.action.actionType.equalsIgnoreCase("Manual") && !fullStep.get.proceedNext else false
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

  def requestRequiredInfo(jobId: String, stepId: String, orgInfo: OrgInfo, msg: NotificationMessage)(implicit ctx: RequestContext): Future[Unit] = {
    for {
      newRecord <- logAction(jobId, stepId, Some(orgInfo.user.username), AssignedType.User, StepAction.WaitingForInfo, None, None, None, orgInfo.user.username)
      // A failed status write aborts before the job is read or any notification is sent.
      _ = newRecord.getOrElse(throw new WorkflowException(s"Failed to write execution status of step $stepId of job $jobId"))
      job <- jobsDB.getJob(jobId, ctx)
      records <- jobsDB.getLatestJobProgress(jobId)
      diagram <- jobsDB.getJobDiagram(job.diagram, job.diagramVersion)
    } yield {
      // Only StepInfoRequiredMessage goes through Arcade processing. Other message types are sent
      // unchanged.
      val updatedMsg = msg match {
        case stepInfo: StepInfoRequiredMessage =>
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

  def handleResponse(response: StepResponseMessage)(implicit ctx: RequestContext): Future[Unit] = {
    logger.trace(s"Got step info response $response")
    for {
      orgInfo <- org.getPortalInfo(ctx.token)
      job <- jobsDB.getJob(response.jobId, ctx)
      diagram <- jobsDB.getJobDiagram(job.diagram, job.diagramVersion)
      step = DiagramUtils.findStep(diagram.diagramDetails.steps, response.stepId).getOrElse(throw new InvalidDiagramException(s"Step ${response.stepId} does not exist on job ${response.jobId}"))
      // Only ProGPTool steps, matched case-insensitively, may accept a response while running.
      allowedOnRunning = step.action.actionType.equalsIgnoreCase("ProGPTool")
      _ = logger.trace(s"Step ${response.stepId} is of type ${step.action.actionType}. AllowedOnRunning = $allowedOnRunning")
      jobProgressRecords <- jobsDB.getLatestJobProgress(response.jobId)
    } yield {
      val canStart = canHandleStepResponse(job, response.stepId, allowedOnRunning, jobProgressRecords, orgInfo)
      if (canStart._1 == JobActionStepStatus.Success) {
        val actor = stepFactory.getStepActor(step.action.actionType)
        val stepExecInfo = StepExecutionInfo(response.jobId, response.stepId, ctx.itemId, orgInfo)
        // Fire-and-forget: the callback actor receives the step's reply, and this future completes
        // once the message is sent.
        actor.tell(StepInfoReceivedMessage(stepExecInfo, response, step.action.args), this.callbackActor)
      }
      else {
        // A rejected response fails the future with the reason from canHandleStepResponse.
        throw new InvalidDiagramException(canStart._2)
      }
    }
  }

  def refreshStatus(job: DataStoreJob, maybeStepIds: Option[Seq[String]], orgInfo: OrgInfo)(implicit ctx: RequestContext): Future[Seq[JobActionStepResponse]] = {
    for {
      diagram <- jobsDB.getJobDiagram(job.diagram, job.diagramVersion)
      hasAdminAnyPrivileges <- privilegeUtils.checkPrivilegesMatchAny(ctx, Privileges.AdminAny)
      jobProgressRecords <- jobsDB.getLatestJobProgress(job.jobId)
      currentSteps = jobProgressRecordUtils.getCurrentStepRecords(jobProgressRecords)
      stepIds = maybeStepIds.getOrElse(currentSteps.map(_.stepId))
    } yield {
      stepIds.map { stepId =>
        // Steps missing from the diagram are reported before progress records or access are
        // checked.
        val maybeStep = DiagramUtils.findStep(diagram.diagramDetails.steps, stepId)
        maybeStep match {
          case Some(step) =>
            logger.debug(s"Step Args: ${step.action.args}")
            val username = orgInfo.user.username
            val stepJpr = currentSteps.filter(p => p.stepId == stepId)
            // The username match is case-insensitive, and only steps assigned to a user can match.
            // Holders of AdminAny may refresh any current step.
            val isAssignedToUser = stepJpr.exists(step => step.stepAssignedType == AssignedType.User && step.stepAssignedTo.exists(_.equalsIgnoreCase(username)))

            // A requested step id that is not a current step has no record here.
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
              // Success means the refresh message was sent, not that the step has finished
              // refreshing.
              JobActionStepResponse(stepId, JobActionStepStatus.Success, s"Step has been refreshed successfully")
            }

          case None =>
            JobActionStepResponse(stepId, JobActionStepStatus.StepNotInDiagram, s"Cannot find step $stepId in diagram ${diagram.diagramId}")
        }
      }
    }
  }

}
