// Excerpt: this file shows one part of the JobActionExecutor class. It holds the
// step set-current, dependency, and hold operations, with their helper closures.
// Members used here, declared in other parts of the class:
//   def ec: ExecutionContext
//   def logger: Logger
//   def jobsDB: JobsDB
//   def callbackActor: ActorRef
//   def canDeactivateStep(job: DataStoreJob, stepId: String, jobProgressRecords: LatestJobProgressRecords, orgInfo: OrgInfo): (JobActionStepStatus, String)
//   def canAddHold(job: DataStoreJob, stepId: String, curStepRecord: Option[JobProgressRecord], orgInfo: OrgInfo, activeHolds: Seq[Hold]): (JobActionStepStatus, String)
//   by name only: logAction, canAddDependency, canReleaseHold, stringUtils, jobProgressRecordUtils,
//   notificationEngine, activityManager, jobHistoryEngine, dependencyManagerActor
package esri.workflow.models

import java.time.ZonedDateTime

import akka.pattern._
import akka.util.Timeout
import esri.workflow.actors.DependencyManagerActor.ReleaseDependency
import esri.workflow.actors.NotificationActor.SendNotification
import esri.workflow.actors._
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.exceptions._
import esri.workflow.models.da.diagram.DiagramUtils
import esri.workflow.models.da.DataStoreJob
import esri.workflow.models.portal.OrgInfo
import esri.workflow.models.rest._
import esri.workflow.utils.LatestJobProgressRecords

import scala.concurrent.duration._
import scala.concurrent.Future

class JobActionExecutor {

  /**
    * Set the current step of a job
    */
  def setCurrent(job: DataStoreJob, stepIds: Option[Seq[String]], orgInfo: OrgInfo)
                (implicit ctx: RequestContext): Future[JobActionResponse] = {
    // This requires exactly one step ID. None, an empty list or two or more IDs throw before any
    // Future is created.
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
      // All current steps are checked with canDeactivateStep before any is written. A single
      // refusal leaves every step untouched.
      val stepIdsToDeactivate = jobProgressRecordUtils.getCurrentStepIds(jobProgressRecords).toList
      val deactivate = for (s <- stepIdsToDeactivate) yield {
        val stopResult = canDeactivateStep(job, s, jobProgressRecords, orgInfo)
        new JobActionStepResponse(s, stopResult._1, stopResult._2)
      }
      val unableToDeactivate = deactivate.filter(_.status != JobActionStepStatus.Success)
      // A job with no current step returns Right of an empty list, so activation still goes ahead.
      if (stepIdsToDeactivate.isEmpty) {
        Future.successful(Right(Seq()))
      }
      else if (unableToDeactivate.nonEmpty) {
        Future.successful(Left(unableToDeactivate))
      }
      else {
        // The Deactivated writes run together. If one returns None, the Future fails, and writes
        // already made for other steps are not undone here.
        Future.sequence(stepIdsToDeactivate.map(stepId =>
          logAction(jobId, stepId, Some(orgInfo.user.username), AssignedType.User, StepAction.Deactivated, None, None,
            None, orgInfo.user.username).map(_.getOrElse(throw new WorkflowException(s"Failed to write execution status of step $stepId of job $jobId")))
        )).map(_ => Right(stepIdsToDeactivate))
      }
    }

    for {
      diagram <- jobsDB.getJobDiagram(job.diagram, job.diagramVersion)
      // Throwing inside a `_ =` binding of the for-comprehension yields a failed Future rather
      // than a synchronous exception. The check runs before progress is read, so an invalid step
      // never causes current steps to be deactivated.
      _ = if (DiagramUtils.findStep(diagram.diagramDetails.steps, stepIdToActivate).isEmpty) {
        throw new InvalidArgumentException(s"Step $stepIdToActivate is not a valid step for job $jobId")
      }
      jobProgressRecords <- jobsDB.getLatestJobProgress(jobId)
      deactivatedResult <- deactivateCurrentSteps(jobProgressRecords)

      (success, stepResponse) <- deactivatedResult match {
        case Right(deactivatedSteps) =>
          logger.trace(s"Deactivated steps ${deactivatedSteps.mkString(",")} on job $jobId. Now activating step $stepIdToActivate")

          for {
            newRecord <- logAction(jobId, stepIdToActivate, Some(orgInfo.user.username), AssignedType.User, StepAction.Activated, None, None,
              None, orgInfo.user.username)
            _ = newRecord.getOrElse(throw new WorkflowException(s"Failed to write execution status of step $stepIdToActivate of job $jobId"))
            // Only the new Activated record is used, so the notification lists just the activated
            // step as current.
            currentStep = jobProgressRecordUtils.getCurrentSteps(LatestJobProgressRecords(newRecord.toSeq), diagram.diagramDetails.steps)

            // The notification is sent only after triggerActivities succeeds. If it fails, the
            // Future fails and no notification is sent.
            _ <- activityManager.triggerActivities(ActivityTypeName.SetCurrentStep, Map(job.jobId -> Some(job.jobTemplateId)), orgInfo)
          } yield {
            val notification = Notification(MessageType.StepFinished, FinishStepNotificationMessage(jobId, deactivatedSteps,
              currentStep, job.jobStatus))
            logger.trace(s"Sending notification: $notification")
            notificationEngine ! SendNotification(ctx.itemId, notification)

            val stepResponse = JobActionStepResponse(stepIdToActivate, JobActionStepStatus.Success, "The specified step was set as current")
            (true, Seq(stepResponse))
          }
        // Nothing was written on this path. The steps that could not be deactivated are returned
        // with success false.
        case Left(failedToDeactivate) =>
          logger.debug(s"Unable to deactivate steps on $jobId: $failedToDeactivate")
          Future.successful((false, failedToDeactivate))
      }
    } yield JobActionResponse(success, stepResponse)
  }

  /**
   * Returns true when the job is closed, when the step is not in the job's diagram, or when the
   * last returned record for the step is in StepAction.AllDone. A step with no records counts as
   * not complete.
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
      // A closed job leaves diagram as None, so hasStep is false and the result is true.
      !hasStep || maybeJobProgressRecords.exists(records => StepAction.AllDone.contains(records.last.stepAction))
    }
  }

  def addDependency(job: DataStoreJob,
                    stepIds: Option[Seq[String]],
                    dependentJobId: String,
                    maybeDependentStepId: Option[String],
                    orgInfo: OrgInfo)(implicit ctx: RequestContext): Future[JobActionResponse] = {
    // Step futures set this to false as they finish. It is read only in the final yield, after
    // Future.sequence has completed every step future.
    var allSuccess = true
    val jobId = job.jobId
    logger.debug(s"Trying to add dependencies for step(s) $stepIds for job $jobId")

    // Self-dependency is rejected synchronously, before any lookup.
    if (job.jobId == dependentJobId) {
      throw InvalidArgumentException(s"Invalid dependency. A job cannot be dependent on itself")
    }

    for {
      // if a specific step is specified, make sure it isn't already complete
      dependencyAlreadyMet <- maybeDependentStepId match {
        case Some(dependentStepId) => isStepComplete(dependentJobId, dependentStepId, ctx)
        case None => jobsDB.getJobBasic(dependentJobId).map(_.closed == 1)
      }
      // An already-met dependency is still stored. It is passed to jobsDB.addDependency, but no
      // history entry or notification is sent for it.
      _ = if (dependencyAlreadyMet) {
        logger.trace(s"Dependency on ${maybeDependentStepId.map("step " + _ + " in ").getOrElse("")}job $dependentJobId is already met")
      }

      jobProgressRecords <- jobsDB.getLatestJobProgress(jobId)
      activeHolds <- jobsDB.getActiveHolds(jobId)
      diagram <- jobsDB.getJobDiagram(job.diagram, job.diagramVersion)
      // When no step IDs are given, the dependency applies to every current step of the job.
      fullStepIds = stepIds.getOrElse(jobProgressRecordUtils.getCurrentStepIds(jobProgressRecords).toList)
      stepResponseFutures = {
        if (fullStepIds.nonEmpty) {
          for (stepId <- fullStepIds) yield {
            val maybeRecord = jobProgressRecordUtils.getCurrentStepRecord(jobProgressRecords, stepId)
            for {
              (status, desc) <- canAddDependency(job, stepId, diagram.diagramDetails.steps, maybeRecord, dependentJobId, maybeDependentStepId, activeHolds)
              results <- if (status == JobActionStepStatus.Success) {
                logger.debug(s"Putting step $stepId in job $jobId on hold")
                val holdId = stringUtils.uniqueId()
                // put the step on hold
                val activeStep = maybeRecord.forall(r => !StepAction.AllDone.contains(r.stepAction))
                val activeRecord = (if (activeStep) maybeRecord else None)
                jobsDB.addDependency(jobId, stepId, holdId, orgInfo.user.username, activeRecord,
                  dependentJobId, maybeDependentStepId, dependencyAlreadyMet).map { _ =>
                  // finally, log the action in the job's history
                  if (!dependencyAlreadyMet) {
                    jobHistoryEngine ! JobHistoryMessage(jobId, Some(stepId), orgInfo.user.username, JobHistoryAction.DependencyAdded, Some(holdId))
                    // The Held history entry and notification need an existing record that is not
                    // already Held. A step with no record gets only DependencyAdded.
                    if (activeStep && maybeRecord.exists(_.stepAction != StepAction.Held)) {
                      jobHistoryEngine ! JobHistoryMessage(jobId, Some(stepId), orgInfo.user.username, JobHistoryAction.Held, Some(holdId))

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
          // With no target steps, the result is a single response with an empty step ID and
          // NoActiveStep, and overall success is false.
          allSuccess = false
          Seq(Future.successful(JobActionStepResponse("",
            JobActionStepStatus.NoActiveStep, "The job does not have an active step")))
        }
      }
      // If any step future fails, the whole response fails, even though writes for other steps may
      // already be stored.
      stepResponses <- Future.sequence(stepResponseFutures)
    } yield JobActionResponse(allSuccess, stepResponses)
  }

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
          canReleaseHold(job, s, maybeRecord, orgInfo, Some(dependentJobId), maybeDependentStepId, activeRecords, HoldType.Dependency) match {
            case (JobActionStepStatus.Success, _) =>
              // ask the DependencyManagerActor to release the dependency
              implicit val timeout: Timeout = Timeout(30.seconds)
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
              val holdId = stringUtils.uniqueId()
              // put the step on hold
              val record = maybeRecord.get
              jobsDB.addHold(jobId, stepId, holdId, orgInfo.user.username, record, scheduledRelease).map { _ =>
                // finally, log the action in the job's history
                jobHistoryEngine ! JobHistoryMessage(jobId, Some(stepId), orgInfo.user.username, JobHistoryAction.Held, Some(holdId))

                // The Held history entry is always written, but the notification is skipped when
                // the step was already held.
                if (record.stepAction != StepAction.Held) {
                  // A hold without a scheduled release is reported as manual.
                  val isManual = scheduledRelease.isEmpty
                  val notification = Notification(MessageType.StepHeld, StepHeldNotificationMessage(job.jobId, Seq(stepId), scheduledRelease,
                    Some(isManual), None))
                  notificationEngine ! SendNotification(ctx.itemId, notification)
                }
                // The wording depends on whether the caller named steps or held the whole job by
                // its current steps.
                if (stepIds.isDefined) {
                  JobActionStepResponse(stepId, JobActionStepStatus.Success, "The specified step was put on hold")
                } else {
                  JobActionStepResponse(stepId, JobActionStepStatus.Success, "The specified job was put on hold")
                }
              }

            case (status, desc) =>
              // When the whole job was targeted, every refusal is reported as the job being on
              // hold, replacing canAddHold's description.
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

}
