package esri.workflow.models

import java.time.ZonedDateTime

import akka.Done
import esri.workflow.actors.DependencyManagerActor.{ReleaseDependenciesForJob, ReleaseDependenciesForStep}
import esri.workflow.actors.NotificationActor.SendNotification
import esri.workflow.actors._
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.exceptions.JobExecutionException
import esri.workflow.models.da.diagram.{DiagramUtils, JobDiagram}
import esri.workflow.models.da.DataStoreJob
import esri.workflow.models.portal.OrgInfo
import esri.workflow.models.rest.diagram.StepPath
import esri.workflow.models.rest.{CurrentStep, _}
import esri.workflow.models.steps.{StepOutputs, StepReturnValue}
import esri.workflow.utils._
import play.api.libs.json.Json

import scala.collection.mutable
import scala.concurrent.Future

class JobActionExecutor {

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
    case class ActivatedStepsReturn(updatedProgressRecords: LatestJobProgressRecords, activatedSteps: Seq[String],
                                    updatedJob: DataStoreJob)

    // Filled only when a step completes through a writing branch; its size is compared with
    // fullStepIds at the end to decide overall success.
    val successfulSteps = mutable.ArrayBuffer[String]()
    // Reassigned after each step in the fold, so the next step sees the job as the previous one
    // left it (e.g. closed or with a new jobStatus); the final notification reads it too.
    var varJob = job

    def getFinalJobStatus(jobTemplateId: String): Future[Option[String]] = {
      configDB.getJobTemplateDefaultFinalStatuses(Seq(jobTemplateId)).map { jobTemplateStatusMap =>
        // Only one template is asked for, so this is that template's first default final status,
        // or None if none is configured.
        jobTemplateStatusMap.flatMap(_._2).headOption
      }
    }

    def finishStep(job: DataStoreJob, stepId: String, diagram: JobDiagram, jobProgressRecords: LatestJobProgressRecords,
                   returnValue: Option[Any], orgInfo: OrgInfo):
    Future[(ActivatedStepsReturn, JobActionStepResponse)] = {
      val jobId = job.jobId
      canFinishStep(job, stepId, diagram, jobProgressRecords, orgInfo) match {
        case (JobActionStepStatus.Success, desc) =>
          logger.trace(s"Finishing step $stepId in job $jobId")
          val returnString = returnValue.map(_.toString)
          // The given returnValue overrides any return value already present in stepOutputs.
          val stepOutput = stepOutputs.getOrElse(StepOutputs(None)).copy(returnValue = returnString)
          val stepOutputString = Json.toJson(stepOutput).toString()

          val finishedStep = DiagramUtils.findStep(diagram.diagramDetails.steps, stepId).get
          logger.trace(s"Determining which paths from ${finishedStep.paths} for $jobId to follow out of $stepId (${finishedStep.name})")

          val completedJobProgressRecord = JobProgressRecord(jobId, finishedStep.id, Some(orgInfo.user.username),
            AssignedType.User, ZonedDateTime.now(), StepAction.Completed, None, Some(stepOutputString))
          val futureJobProgressRecords = jobProgressRecords.updateWith(completedJobProgressRecord)

          // Path expressions are evaluated against records that already include this step's
          // Completed record, even though it has not been written yet.
          val matchingPaths = finishedStep.paths
            .filter(p => pathFilter(job, orgInfo.user, Some(stepId), Some(diagram),
              futureJobProgressRecords, p.expression, returnValue))

          // Nothing is written, so the step stays current and the caller's records and job come
          // back unchanged.
          if (finishedStep.paths.nonEmpty && matchingPaths.isEmpty) {
            // There are paths leading out of the step, but none of them match the return code
            logger.error(s"There are no steps leading out of $stepId (${finishedStep.name}) in $jobId which match the return code")
            Future.successful((ActivatedStepsReturn(jobProgressRecords, Seq(), job),
              JobActionStepResponse(stepId, JobActionStepStatus.NoMatchingPaths, "No paths match return code")))
          } else if (finishedStep.paths.isEmpty && returnValue.contains(StepReturnValue.STEP_FAILED)) {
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
              _ = jobHistoryEngine ! JobHistoryMessage(jobId, Some(stepId), orgInfo.user.username, JobHistoryAction.Completed,
                returnString, ctx, precedingHistory)
              activatedReturn <- if (finishedStep.paths.nonEmpty) {
                // No need to wait, just clean up in background
                dependencyManagerActor ! ReleaseDependenciesForStep(jobId, stepId, orgInfo, callbackActor, ctx)
                activateNextSteps(job, matchingPaths, diagram, orgInfo)
              } else {
                // No current steps remain, so the job is closed
                if (jobProgressRecordUtils.getCurrentStepIds(updatedRecords).isEmpty) {
                  val jobTemplateId = job.jobTemplateId
                  val jobTemplateIdMap: Map[String, Option[String]] = Map(jobId -> Some(jobTemplateId))

                  val result = for {
                    finalStatus <- getFinalJobStatus(jobTemplateId)
                    _ <- jobsDB.closeJobs(Seq(jobId), finalStatus = finalStatus, messageCode = None)
                    _ <- activityManager.triggerActivities(ActivityTypeName.CloseJob, jobTemplateIdMap, orgInfo)
                  } yield ActivatedStepsReturn(updatedRecords, Seq(), job.copy(status = 1))

                  // No need to wait, just clean up in background
                  dependencyManagerActor ! ReleaseDependenciesForJob(jobId, orgInfo, callbackActor, ctx)
                  jobHistoryEngine ! JobHistoryMessage(jobId, Some(finishedStep.id), orgInfo.user.username,
                    JobHistoryAction.Closed, None, ctx)
                  result
                } else {
                  // No need to wait, just clean up in background
                  dependencyManagerActor ! ReleaseDependenciesForStep(jobId, stepId, orgInfo, callbackActor, ctx)
                  Future.successful(ActivatedStepsReturn(updatedRecords, Seq(), job))
                }
              }
            } yield {
              successfulSteps += stepId
              (activatedReturn, JobActionStepResponse(stepId, JobActionStepStatus.Success, desc))
            }
          }
        case (status, desc) =>
          logger.trace(s"Unable to finish $stepId. Reason: $desc")
          Future.successful((ActivatedStepsReturn(jobProgressRecords, Seq(), job),
            JobActionStepResponse(stepId, status, desc)))
      }
    }

    // Writes the active record for a step with a dependency and places the step on hold
    def handleDependentStep(jobId: String, step: CurrentStep, hold: Hold): Future[JobProgressRecord] = {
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
      val stepId = step.stepId.get

      for {
        // Only the first active dependency is used to hold the step.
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
      val jobId = job.jobId
      val steps = diagram.diagramDetails.steps

      for {
        // Read again rather than reusing the caller's records, so the merge check sees the
        // Completed record written just before.
        jobProgressRecords <- jobsDB.getLatestJobProgress(jobId)

        // Paths into a merge whose other incoming branches are not yet done activate nothing now.
        pathsExcludingUnmetMerge = matchingPaths.filterNot(p => unmetMerge(diagram, p.nextStep, jobProgressRecords))

        _ = logger.trace(s"Following paths ${pathsExcludingUnmetMerge.map(_.nextStep).mkString(", ")}")
        stepsToActivate = pathsExcludingUnmetMerge.map { r =>
          // An assignment expression that fails to evaluate yields Unassigned, which the next
          // branch turns into the current user.
          val t: Option[(AssignedType, Option[String])] = r.assignedTo.map { a =>
            arcadeParser.parseStrict(ctx, orgInfo.user, Some(job), jobProgressRecords,
              Some(r.nextStep))(a).map(x => (r.assignedType, Some(x))).getOrElse((AssignedType.Unassigned, None))
          }
          val forceGroupAssignment = r.forceGroupAssignment.getOrElse(false)
          val (assignedTypeVal, assignedToVal): (AssignedType, Option[String]) = t.getOrElse((r.assignedType, r.assignedTo))
          val (assignedTo, assignedType, assignedTypeChanged): (Option[String], AssignedType, Boolean) =
            // Unassigned keeps the step with the current user and counts as no assignment change.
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
          val fullStep = DiagramUtils.findStep(steps, r.nextStep)
          (fullStep, CurrentStep(Some(r.nextStep), assignedTo, assignedType, fullStep.map(_.name)), assignedTypeChanged)
        }
        _ = logger.trace(s"Activating new steps ${stepsToActivate.map(_._2.stepId.getOrElse("Unknown Step")).mkString(", ")}")

        // Steps are activated concurrently; one failure fails the whole activation.
        newActivatedRecords <- Future.sequence(stepsToActivate.map {
          case (fullStep, currentStep, _) =>
            activateStep(jobId, fullStep, currentStep, diagram, jobProgressRecords)
        })

        updatedRecords = jobProgressRecords.updateWith(newActivatedRecords)

        _ = logger.trace(s"Updating job $jobId")
        // When several followed paths set a status, only the first one is applied.
        statuses = pathsExcludingUnmetMerge.flatMap(_.status)

        success <- if (statuses.nonEmpty) jobsDB.updateJobStatus(jobId, statuses.head) else Future.successful(false)
        // If the status update reports failure the job is returned with its old status.
        updatedJob = if (success) job.copy(jobStatus = statuses.head) else job

        // AssignJob activities fire only when at least one new step got a different assignee.
        _ <- if (stepsToActivate.exists(_._3)) {
          activityManager.triggerActivities(ActivityTypeName.AssignJob, updatedJob, orgInfo)
        } else {
          Future.successful(Done)
        }
      } yield ActivatedStepsReturn(updatedRecords, stepsToActivate.flatMap(_._2.stepId), updatedJob)
    }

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
      (finishResult, finishRecords) <- FutureHelpers.foldLeftFutures(jobProgressRecords, fullStepIds) { (stepId, records) =>
        finishStep(varJob, stepId, diagram, records, returnValue, orgInfo).map {
          case (ActivatedStepsReturn(updatedProgress, newSteps, newJob), responses) =>
            val updatedRecords = records.updateWith(updatedProgress)
            logger.trace(s"Updated progress = $updatedRecords")
            varJob = newJob
            ((newSteps, responses), updatedRecords)
        }
      }
    } yield {
      val (newStepsNested: Seq[Seq[String]], stepResponses: Seq[JobActionStepResponse]) = finishResult.unzip
      val newSteps = newStepsNested.flatten

      // Sent only if at least one step finished; lists every step that succeeded in this request.
      if (stepResponses.exists(_.status == JobActionStepStatus.Success)) {
        val currentSteps = jobProgressRecordUtils.getCurrentSteps(finishRecords, diagram.diagramDetails.steps)
        val notification = Notification(MessageType.StepFinished, FinishStepNotificationMessage(varJob.jobId,
          successfulSteps, currentSteps, varJob.jobStatus))
        logger.trace(s"Sending notification: $notification")
        notificationEngine ! SendNotification(ctx.itemId, notification)
      }

      val errorSteps = jobProgressRecordUtils.getErrorSteps(finishRecords)
      logger.trace(s"Steps with errors: $errorSteps")

      // One notification per step with error details, whether or not that step was part of this
      // request.
      errorSteps.foreach { case (stepId, stepStoppedDetails) =>
        val fullStep = DiagramUtils.findStep(diagram.diagramDetails.steps, stepId)
        val notification = Notification(stepStoppedDetails.detailType, StepMessageNotificationMessage(jobId, stepId,
          stepStoppedDetails.msgCode.getOrElse(""), fullStep.exists(_.proceedNext)))
        notificationEngine ! SendNotification(ctx.itemId, notification)
      }

      // Automatic steps among those just activated are run one by one; the calls are not awaited
      // and their results are discarded.
      newSteps.filter(s => DiagramUtils.findStep(diagram.diagramDetails.steps, s).exists(_.automatic)).foreach { s =>
        // Without the advanced license an available original token replaces the current one for
        // the automatic run; the request context is rebuilt with whichever token is chosen.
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

      // Also reached when stepIds is Some of an empty list.
      if (fullStepIds.isEmpty) {
        JobActionResponse(success = false, Seq(JobActionStepResponse("", JobActionStepStatus.NoActiveStep, "The job does not have an active step")))
      } else {
        // True only when every requested step finished; stepResponses keeps each step's own
        // status.
        JobActionResponse(successfulSteps.size == fullStepIds.size, stepResponses)
      }
    }
  }
}
