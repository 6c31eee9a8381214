package esri.workflow.models

import com.esri.arcgis.arcade.ArcadeException
import esri.workflow.actors.NotificationActor.SendNotification
import esri.workflow.actors.{JobHistoryMessage, _}
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.exceptions.{InvalidArgumentException, JobExecutionException, WorkflowException}
import esri.workflow.models.arcade.ArcadeParseMode
import esri.workflow.models.da.DataStoreJob
import esri.workflow.models.da.diagram.{Diagram, DiagramUtils, JobDiagram}
import esri.workflow.models.portal.{OrgInfo, User}
import esri.workflow.models.rest._
import esri.workflow.models.rest.JobActionStepStatus.{Success => Succeeded, _}
import esri.workflow.models.rest.diagram.Step
import esri.workflow.models.steps._
import esri.workflow.utils.LatestJobProgressRecords
import org.apache.commons.lang3.StringUtils
import play.api.libs.json.Json

import scala.concurrent.Future
import scala.util.Try

class JobActionExecutor {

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
                  maybeExpression: Option[String], returnValue: Any, ctx: RequestContext): Boolean = {
    // With no expression the path always matches. A blank expression is rejected instead of being
    // treated as true.
    maybeExpression.forall { expression =>
      if (StringUtils.isBlank(expression)) {
        throw new InvalidArgumentException("Invalid blank expression")
      }

      logger.trace(s"Evaluating arcade expression $expression with $RETURN_VALUE_VAR_NAME = $returnValue")
      try {
        // The step's return value is exposed to the expression under RETURN_VALUE_VAR_NAME,
        // alongside the job, step, diagram and records.
        val addedContexts = Map(RETURN_VALUE_VAR_NAME -> returnValue)
        val result = arcadeParser.evaluate(ctx, user, Some(job), records, stepId, diagram, addedContexts, expression, ArcadeParseMode.Standard)
        result match {
          case b: java.lang.Boolean =>
            logger.trace(s"Arcade expression $expression evaluated as $b")
            b

          // Any result that is not a Boolean, such as a number or a string, is an error. No
          // truthiness conversion is done.
          case x: Any =>
            if (x != null && x.getClass != null) {
              logger.error(s"Path expression did not return a boolean. Instead returned a(n) ${x.getClass.getTypeName}")
            } else {
              logger.error(s"Path expression did not return a boolean. Instead returned $x")
            }
            throw new InvalidArgumentException("Invalid expression value type")
        }
      } catch {
        // Both exception types are rethrown as InvalidArgumentException with the same message, so
        // callers handle a single type.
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
    // reversePaths is read as step id to the ids of the steps leading into it. A step missing from
    // it has no inputs.
    val reversePaths = diagram.reversePaths

    def findDependencies(stepId: String, dependencyAccum: Seq[String] = Nil, visitedNodes: Set[String] = Set()): (Seq[String], Set[String]) = {
      logger.trace(s"Examining steps leading into $stepId")
      val inputs = reversePaths.getOrElse(stepId, Set())
      // Find any upstream steps that aren't completed
      inputs.foldLeft(dependencyAccum, visitedNodes) { (opTuple, stepId) =>
        val (newDependencies, newVisitedNodes) = opTuple
        // A step reached along more than one path is examined once, so a dependency is listed at
        // most once.
        if (newVisitedNodes.contains(stepId)) {
          logger.trace(s"Already visited step $stepId")
          (newDependencies, newVisitedNodes)
        } else {
          val updatedVisitedNodes = newVisitedNodes + stepId
          val currentStepRecord = jobProgressRecordUtils.getCurrentStepRecord(jobProgressRecords, stepId)
          currentStepRecord match {
            // A completed step satisfies its branch, so its own inputs are not examined.
            case Some(x) if x.stepAction == StepAction.Completed =>
              logger.trace(s"Step ${x.stepId} is completed")
              (newDependencies, updatedVisitedNodes)
            // Any other recorded state counts as an unmet dependency, and the walk stops at that
            // step without looking further upstream.
            case Some(x) if x.stepAction != StepAction.Deactivated =>
              logger.trace(s"Step ${x.stepId} is active. Adding to list of dependencies")
              (newDependencies :+ stepId, updatedVisitedNodes)
            case _ =>
              // A deactivated step, or one with no progress record, is looked through: the search
              // goes on into its own inputs and carries the visited set along, so cycles in the
              // diagram end. Example: A (completed) and B (deactivated) lead into M, and C
              // (running) leads into B. The walk from M skips A, passes through B and returns [C],
              // so M waits.
              findDependencies(stepId, newDependencies, updatedVisitedNodes)
          }
        }
      }
    }

    val inputs = reversePaths.getOrElse(stepToActivate, Set())
    // If only one step leading up, then no unmet dependencies
    if (inputs.size == 1) {
      // With exactly one input there is nothing to merge. With no inputs the else branch runs,
      // finds no dependencies and also returns false.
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
        val stepResponseFutures = {
          // Don't do anything if no steps are provided
          if (fullStepIds.isEmpty) {
            // If no step ids are given and the job has no current steps, one response with an
            // empty step id is returned and the overall result is false.
            allSuccess = false
            Seq(Future.successful(JobActionStepResponse("", NoActiveStep, "The job does not have an active step")))
          } else {
            fullStepIds.map { stepId =>
              val curStepRecord = jobProgressRecordUtils.getCurrentStepRecord(jobProgressRecords, stepId)
              canRunStep(job, stepId, curStepRecord, orgInfo) match {
                // If step can be run...
                case (Succeeded, desc) =>
                  // Run the step
                  logger.trace(s"Executing step $stepId in job $jobId")
                  // A step id missing from the diagram throws here. That fails the whole run
                  // future instead of giving a per-step response.
                  val step: Step = DiagramUtils.findStep(diagram.diagramDetails.steps, stepId) getOrElse (throw new WorkflowException(s"Unable to find step $stepId in job $jobId"))
                  for {
                    // Check scheduled step vs implicit execution (dependency release)
                    maybeDepStepStatus <- {
                      // If running after a dependency is released...
                      if (afterDependency && step.schedule.isDefined) {
                        // Only the first current step is passed to the scheduler. If the job has
                        // no current step, no schedule is made and the result is None, which lets
                        // the step start.
                        val maybeCurrentStep = jobProgressRecordUtils.getCurrentSteps(jobProgressRecords, diagram.diagramDetails.steps).headOption
                        // Create schedule to run step
                        maybeCurrentStep.map { c =>
                          // The schedule is created first, and canRunStep is asked again against
                          // the records updated with its result. The step starts only if that
                          // second check still succeeds.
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
                        // A dependency release never starts a non-automatic step. It is reported
                        // with StepNotAuto and must be run explicitly.
                        Future.successful(Some((StepNotAuto, "Only steps set to auto-execute will be run automatically after the dependency is released")))
                      } else {
                        Future.successful(None)
                      }
                    }

                    newRecord <- {
                      maybeDepStepStatus match {
                        // Still can't run any step that isn't success
                        case Some((depStatus, depDesc)) if depStatus != Succeeded =>
                          logger.trace(s"Step $stepId in job $jobId is still blocked even though a dependency was just released: $depDesc")
                          Future.successful(JobActionStepResponse(stepId, depStatus, depDesc))

                        // Either the step has been scheduled or the step is able to be executed explicitly
                        case _ =>
                          logger.trace(s"Step is of type ${step.action.actionType}")

                          // Get the actor to handle the step execution
                          val stepActor = stepFactory.getStepActor(step.action.actionType)

                          // Log step as started in the database
                          logAction(jobId, stepId, Some(orgInfo.user.username), AssignedType.User, StepAction.Started, None, None, None, orgInfo.user.username).map { newRecord =>
                            // The Started record is written before anything else. If the write
                            // returns nothing, the future fails, no notification goes out and the
                            // step actor is not told to execute.
                            newRecord.getOrElse(throw new WorkflowException(s"Failed to write execution status of step $stepId of job $jobId"))
                            // Send step notification message
                            val notification = Notification(MessageType.StepStarted, StartStepNotificationMessage(job.jobId, Seq(stepId), Some(step.automatic)))
                            notificationEngine ! SendNotification(ctx.itemId, notification)

                            // Tell job step actor to start executing step
                            stepActor.tell(StepExecuteMessage(StepExecutionInfo(jobId, stepId)(ctx.itemId, orgInfo), step.action.args, StepHelp(step.helpText, step.helpUrl)), callbackActor)

                            // We can delete the scheduled task record now that we have fulfilled its purpose
                            deleteScheduledTaskForRecord(orgInfo.user.username, curStepRecord.get)

                            // Success means the step actor was told to execute. The step's own
                            // outcome is reported later.
                            JobActionStepResponse(stepId, JobActionStepStatus.Success, desc)
                          }
                      }
                    }
                  } yield newRecord

                case (x, desc) =>
                  // allSuccess is set while the step futures are being built, before
                  // Future.sequence, so the value read for the response already counts every
                  // refused step.
                  allSuccess = false
                  Future.successful(JobActionStepResponse(stepId, x, desc))
              }
            }
          }
        }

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
    // Organization info comes from the portal using the request token. run instead receives it
    // from the caller.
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

      stepResponseFuture = {
        // Don't do anything if no steps are provided
        if (fullStepIds.isEmpty) {
          // As in run, no ids and no current steps give one response with an empty step id and a
          // false overall result.
          allSuccess = false
          Future.successful(Seq(JobActionStepResponse("", JobActionStepStatus.NoActiveStep, "The job does not have an active step")))
        } else {
          Future.sequence(fullStepIds.map { stepId =>
            canStopStep(job, stepId, jobProgressRecords, orgInfo) match {
              // Only try to stop step if step is running
              case (Succeeded, desc) =>
                logger.trace(s"Stopping step $stepId in job $jobId")
                // Find the step from the diagram
                val step = DiagramUtils.findStep(diagram.diagramDetails.steps, stepId) getOrElse (throw JobExecutionException(s"Failed to find step $stepId of job $jobId"))
                val stepActor = stepFactory.getStepActor(step.action.actionType)

                // Retrieve progress info for the step
                val stepProgress = jobProgressRecordUtils.getCurrentStepRecord(jobProgressRecords, stepId)

                // Get step details from the datastore json
                val stepDetails = Try {
                  // Any failure reading the stored step details, including malformed JSON, is
                  // logged and treated as no details. The stop still goes ahead.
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
                  notificationEngine ! SendNotification(ctx.itemId, notification)

                  // The actor is told to stop only after the Stopping record was written. The step
                  // reaches its final state later through doneStopping.
                  stepActor.tell(StepStopMessage(StepExecutionInfo(jobId, stepId)(ctx.itemId, orgInfo), step.action.args, stepDetails), callbackActor)
                  // Success here means the stop was requested, not that the step has stopped.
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
    // A cancelled job returns the step to Activated with a StepCancelled message. Otherwise the
    // step becomes Stopped with a StepPaused message.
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
    logAction(jobId, stepId, Some(orgInfo.user.username), AssignedType.User, actionType, Some(Json.toJson(stepDetails).toString()), None, None, orgInfo.user.username).map { newRecord =>
      // A failed write fails the future before the notification is sent.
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
    logger.trace(s"Writing StepRunning for step $stepId in job $jobId")
    val runningDetails = RunningStepDetails(allowedActions, details)

    // Send step notification message
    val notification = Notification(MessageType.StepProgress, StepProgressNotificationMessage(jobId, Seq(stepId), "StepRunning", allowedActions))
    // The notification goes out before the Running record is written, so clients can see
    // StepRunning even if the write then fails.
    notificationEngine ! SendNotification(ctx.itemId, notification)

    // The result is true once the write future completes, whatever record it returns. Only a
    // failed write fails it.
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
    logger.trace(s"Stopping step $stepId in job $jobId with details=$stepStoppedDetails, returnValue=$returnValue, stepOutput=$stepOutputs")

    for {
      job <- jobsDB.getJob(jobId)
      diagram <- jobsDB.getJobDiagram(job.diagram, job.diagramVersion)

      // A Manual step (matched case-insensitively) without proceedNext is not stopped: nothing is
      // written and stopped is false. A step missing from the diagram is never blocked this way.
      step = DiagramUtils.findStep(diagram.diagramDetails.steps, stepId)

      // Check if we're trying to stop a manual step
      disallowStop = step.exists(s => s.action.actionType.equalsIgnoreCase("Manual") && !s.proceedNext)

      // Step is still active, so we can stop
      stopped <- {
        if (disallowStop) {
          Future.successful(false)
        } else {
          // Log status to datastore
          logAction(jobId, stepId, Some(orgInfo.user.username), AssignedType.User, StepAction.Stopped, Some(Json.toJson(stepStoppedDetails).toString()), None, None, orgInfo.user.username).map { jobProgress =>
            // Send step notification message
            if (jobProgress.isDefined) {
              // Update history aspect
              if (!step.exists(_.proceedNext)) {
                // For proceedNext steps the Finished or Error history entry is handed to finish,
                // so it is not sent here.
                jobHistoryEngine ! JobHistoryMessage(jobId, Some(stepId), orgInfo.user.username, JobHistoryAction.Finished, None)
              }

              // Update notification aspect
              val msgCode = stepStoppedDetails.msgCode.getOrElse("")
              // With no message code an empty string is sent.
              val notification = Notification(stepStoppedDetails.detailType, StepMessageNotificationMessage(jobId, stepId, msgCode, step.exists(_.proceedNext)))
              notificationEngine ! SendNotification(ctx.itemId, notification)

              logger.trace(s"Updated job progress for job $jobId, step $stepId to StepAction.Stopped")
            }

            // Return true if update was successful
            jobProgress.isDefined
          }
        }
      }

      // Steps without proceedNext finish nothing. Their result is just whether they did not fail,
      // even when disallowStop kept them from stopping.
      response <- {
        // If we're supposed to proceed from the step, then finish the job if we successfully stopped and we didn't stop a manual step
        if (step.exists(_.proceedNext)) {
          // The history action is Error only when the stop details have type StepError.
          val historyActionType = if (stepStoppedDetails.detailType == MessageType.StepError) JobHistoryAction.Error else JobHistoryAction.Finished

          // Signal that the step has been stopped
          val stoppedHistoryMessage = JobHistoryMessage(jobId, Some(stepId), orgInfo.user.username, historyActionType, None)
          if (stopped) {
            // Finish the job
            finish(job, Some(Seq(stepId)), orgInfo, if (failed) Some(StepReturnValue.STEP_FAILED) else returnValue, stepOutputs, Some(stoppedHistoryMessage)).map { r =>
              val nonMatchingPaths = r.stepResponses.filter {
                _.status == NoMatchingPaths
              }
              // When no outgoing path matched, the stopped history message is sent here. The
              // warning notification is skipped for failed steps.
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
            // A proceedNext step that could not be stopped is not finished and yields false.
            Future.successful(false)
          }
        } else Future.successful(!failed)
      }

    } yield {
      // Error state should override stop successful state and return false
      if (failed) false else response
    }
  }

}
