/*
 * Turns workflow schedules into scheduled tasks on a portal and manages those tasks afterwards,
 * with every remote call going through PortalTaskClient. For a step, the release time comes from
 * applying a schedule adjuster to the current time in the injected zone; it is then converted to
 * UTC and a task that runs that step is created. Job creation schedules are translated to and from
 * portal form by one lazily created automation adjuster, shared by every job-creation call. Every
 * operation except deletion first checks for an Advanced license. Without it, step scheduling
 * still returns a date but no task id, while the other operations throw
 * WorkflowNotLicensedException directly instead of returning a failed future.
 */
package esri.workflow.models

import java.time.{ZoneId, ZoneOffset, ZonedDateTime}
import javax.inject.Inject

import scala.concurrent.{ExecutionContext, Future}

import akka.Done
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.exceptions.WorkflowNotLicensedException
import esri.workflow.models.da.DataStoreAutomation
import esri.workflow.models.portal.{PortalScheduledTask, PortalTaskClient}
import esri.workflow.models.rest.{AutomationSchedule, JobActionBody, JobActionType}
import esri.workflow.models.rest.diagram.{AutomationScheduleAdjuster, Schedule, ScheduleAdjusterFactory}
import esri.workflow.utils.{LicensingUtils, ZonedDateTimeFactory}
import play.api.Logger

/**
  * Schedules tasks on portal
  */
class TaskScheduler @Inject()(dateTimeFactory: ZonedDateTimeFactory, scheduleAdjusterFactory: ScheduleAdjusterFactory,
                              zoneId: ZoneId, portalTaskClient: PortalTaskClient, licensingUtils: LicensingUtils,
                              implicit val executionContext: ExecutionContext) {

  private val logger = Logger(this.getClass)

  /**
   * Lazy, so the factory is asked for this adjuster only when a job-creation method first needs
   * it; step scheduling never touches it.
   */
  private lazy val automationAdjuster: AutomationScheduleAdjuster = scheduleAdjusterFactory.getAutomationScheduleAdjuster

  /***
    * Schedules a step, returning a date of when the step will be scheduled for
    *
    * @param jobId
    * @param stepId
    * @param schedule
    * @return
    */
  def scheduleStep(user: String,
                   jobId: String,
                   stepId: String,
                   schedule: Schedule,
                   parser: (String) => Any)
                  (implicit ctx: RequestContext): Future[(ZonedDateTime, Option[String])] = {

    // Determine the date
    val adjuster = scheduleAdjusterFactory.getScheduleAdjuster(schedule, parser)
    // The current time is taken in the injected zone, so the adjuster's calendar rules apply in
    // that zone rather than in UTC.
    val d = dateTimeFactory.now(zoneId)
    logger.trace(s"Applying schedule using $adjuster based on activation time of $d")
    // Applying the adjuster gives the release time, and withZoneSameInstant keeps that instant but
    // expresses it in UTC, so 09:00 at +02:00 becomes 07:00Z.
    val scheduledRelease = d.`with`(adjuster)
      .withZoneSameInstant(ZoneOffset.UTC)

    // Create a scheduled task
    val maybeTaskId: Future[Option[String]] = if (licensingUtils.hasAdvancedLicense()) {
      // Creation failures are recovered inside createStepTask, so this future still succeeds,
      // holding None when no task was made.
      createStepTask(user, jobId, stepId, scheduledRelease)
    } else {
      logger.debug("Workflow Server is not licensed with Advanced role, so not creating scheduled task")
      // Without the license, the caller still receives the computed date, paired with None.
      Future.successful(None)
    }

    maybeTaskId
      .map(taskId => {
        // The tuple pairs the UTC release time with the optional portal task id.
        logger.debug(s"Scheduling step $stepId for $scheduledRelease. Scheduled task id: $taskId")
        (ZonedDateTime.from(scheduledRelease), taskId)
      })
  }

  private def createStepTask(user: String,
                             jobId: String,
                             stepId: String,
                             scheduledRelease: ZonedDateTime)(implicit ctx: RequestContext) = {
    // For example, job "J1" and step "S2" give the title "Task_J1_S2".
    val title = s"Task_${jobId}_$stepId"
    // The body requests a Run action limited to this single step.
    val body = new JobActionBody(JobActionType.Run, Some(Seq(stepId)), None)
    // Create task on portal to perform scheduled release of the job
    portalTaskClient.createScheduledStepTask(user, title, jobId, body, scheduledRelease)
      .map(taskId => Some(taskId))
      .recover {
        // Any failure is logged and turned into None, so a portal error never fails step
        // scheduling.
        case e: Throwable =>
          logger.error(s"Unable to create scheduled task for step $stepId on $jobId. ${e.getMessage}")
          None
      }
  }

  /***
    * Schedules a scheduled task to create a job from a job template
    *
    * @param jobTemplateId
    * @param schedule
    * @return
    */
  def scheduleJobCreationTask(user: String, jobTemplateId: String, schedule: AutomationSchedule)
                             (implicit ctx: RequestContext): Future[String] = {
    // Create a scheduled task
    logger.debug(s"Scheduling job creation task for jobTemplate $jobTemplateId, user $user, schedule $schedule")
    val title = s"Task_$jobTemplateId"
    if (licensingUtils.hasAdvancedLicense()) {
      // The portal receives the converted schedule, not the caller's AutomationSchedule.
      val adjustedSchedule = automationAdjuster.convertToPortalSchedule(schedule)
      logger.debug(s"Adjusted schedule: $adjustedSchedule")
      portalTaskClient.createScheduledJobCreationTask(user, title, jobTemplateId, adjustedSchedule)
        .map(taskId => {
          logger.debug(s"Created schedule for job template $jobTemplateId, scheduled task id: $taskId")
          taskId
        })
    } else {
      val msg = "Unable to create job creation automation. Workflow Server is not licensed with Advanced role"
      logger.error(msg)
      // This is thrown synchronously, before any future exists, so callers must catch it outside
      // the future's failure path.
      throw WorkflowNotLicensedException(msg)
    }
  }

  /***
    * Updates the scheduled task
    *
    * @param jobTemplateId
    * @param schedule
    * @param automation
    * @param ctx
    * @return
    */
  def updateJobCreationTask(jobTemplateId: String,
                            schedule: AutomationSchedule,
                            automation: DataStoreAutomation)
                           (implicit ctx: RequestContext): Future[Done] = {
    // The automation's associatedId serves as the portal task id, and its createdBy, not a request
    // user, is sent as the owner.
    val taskId = automation.associatedId
    if (licensingUtils.hasAdvancedLicense()) {
      val portalSchedule = automationAdjuster.convertToPortalSchedule(schedule)
      logger.debug(s"Updating task $taskId with new schedule $portalSchedule")
      // Whatever the client returns is discarded and replaced by Done.
      portalTaskClient.updateScheduledJobCreationTask(automation.createdBy, jobTemplateId, taskId, portalSchedule)
        .map(f => Done)
    } else {
      val msg = "Unable to update job creation automation. Workflow Server is not licensed with Advanced role"
      logger.error(msg)
      throw WorkflowNotLicensedException(msg)
    }
  }

  /***
    * Updates the task state
    *
    * @param taskId
    * @param enable
    * @param ctx
    * @return
    */
  def updateTaskState(user: String, taskId: String, enable: Boolean)(implicit ctx: RequestContext): Future[Done] = {
    if (licensingUtils.hasAdvancedLicense()) {
      // The enable flag is passed through unchanged, so one call both activates and deactivates a
      // task.
      portalTaskClient.updateTaskState(user, taskId, enable)
        .map(f => Done)
    } else {
      val msg = "Unable to update job creation automation. Workflow Server is not licensed with Advanced role"
      logger.error(msg)
      throw WorkflowNotLicensedException(msg)
    }
  }

  /***
    * Gets a portal scheule
    *
    * @param user
    * @param taskId
    * @param ctx
    * @return
    */
  def getAutomationScheduleTask(user: String, taskId: String)(implicit ctx: RequestContext): Future[(Boolean, AutomationSchedule)] = {
    if (licensingUtils.hasAdvancedLicense()) {
      // The portal task's active flag is returned beside its schedule, which is converted back
      // into AutomationSchedule form.
      portalTaskClient.getTask(user, taskId)
        .map((portalSchedule: PortalScheduledTask) => (portalSchedule.active, automationAdjuster.convertToAutomationSchedule(portalSchedule)))
    } else {
      val msg = "Unable to update job creation state. Workflow Server is not licensed with Advanced role"
      logger.error(msg)
      throw WorkflowNotLicensedException(msg)
    }
  }

  /***
    * Removes a task
    *
    * @param user
    * @param taskId
    * @param ctx
    * @return
    */
  def deleteTask(user: String, taskId: String)(implicit ctx: RequestContext): Future[Done] = {
    // There is no license check here, so deletion is still attempted on a server without the
    // Advanced role.
    portalTaskClient.deleteTask(user, taskId)
  }
}
