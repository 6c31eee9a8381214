package esri.workflow.actors

import javax.inject.{Inject, Named}

import akka.Done
import akka.actor.{Actor, ActorRef}
import akka.pattern.pipe
import esri.workflow.actors.DependencyManagerActor._
import esri.workflow.actors.NotificationActor.SendNotification
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.da.{Database, JobsDB}
import esri.workflow.models.StepAction
import esri.workflow.models.portal.OrgInfo
import esri.workflow.models.rest.{AssignedType, Hold, HoldType, JobHistoryAction}
import esri.workflow.models.steps.{RunAfterDependencyReleasedMessage, StepExecutionInfo}
import esri.workflow.utils.FutureHelpers.seqFutures
import esri.workflow.utils.{JobProgressRecordUtils, ZonedDateTimeFactory}
import play.api.Logger

import scala.concurrent.{ExecutionContext, Future}

object DependencyManagerActor {

  /**
   * Releases the hold that step stepId of job jobId has on job dependentJobId (or on its step
   * dependentStepId). The sender gets Done once the hold is released.
   *
   * @param assignedTo   The held step's assignee.
   * @param assignedType The held step's assignee type.
   */
  case class ReleaseDependency(jobId: String,
                               stepId: String,
                               dependentJobId: String,
                               dependentStepId: Option[String],
                               orgInfo: OrgInfo,
                               assignedTo: Option[String],
                               assignedType: AssignedType,
                               callbackActor: ActorRef)(implicit val ctx: RequestContext)

  /**
   * Job jobId is closed: releases every hold of other jobs' steps that waits on it or on one of
   * its steps.
   */
  case class ReleaseDependenciesForJob(jobId: String, orgInfo: OrgInfo, callbackActor: ActorRef, ctx: RequestContext)

  /**
   * Step stepId of job jobId is finished: releases every hold of other jobs' steps that waits on
   * that step.
   */
  case class ReleaseDependenciesForStep(jobId: String, stepId: String, orgInfo: OrgInfo, callbackActor: ActorRef, ctx: RequestContext)
}

/**
 * Releases dependency holds. A held step whose last hold is released becomes active again, and
 * the callback actor is told to run it (JobActionExecutor.runAfterDependency runs it only if it is
 * automatic or scheduled).
 */
class DependencyManagerActor @Inject()(db: Database,
                                       jobProgressRecordUtils: JobProgressRecordUtils,
                                       dateTimeFactory: ZonedDateTimeFactory,
                                       @Named("jobHistoryActor") jobHistoryEngine: ActorRef,
                                       @Named("notificationActor") notificationEngine: ActorRef) extends Actor {

  private val logger = Logger(this.getClass)
  private implicit val executionContext: ExecutionContext = context.dispatcher
  private lazy val jobsDB: JobsDB = db.jobsDB

  def receive: Receive = {
    case msg: ReleaseDependency =>
      implicit val ctx: RequestContext = msg.ctx
      release(msg.jobId, msg.stepId, msg.dependentJobId, msg.dependentStepId, msg.assignedTo, msg.assignedType,
        held = true, msg.orgInfo, msg.callbackActor).pipeTo(sender())

    case ReleaseDependenciesForJob(jobId, orgInfo, callbackActor, ctx) =>
      releaseDependents(jobId, None, orgInfo, callbackActor)(ctx)

    case ReleaseDependenciesForStep(jobId, stepId, orgInfo, callbackActor, ctx) =>
      releaseDependents(jobId, Some(stepId), orgInfo, callbackActor)(ctx)
  }

  /**
   * Releases, one after another, the holds that wait on the job (every such hold when stepId is
   * None) or on its step.
   */
  private def releaseDependents(jobId: String, stepId: Option[String], orgInfo: OrgInfo, callbackActor: ActorRef)
                               (implicit ctx: RequestContext): Future[Seq[Done]] = {
    val result = jobsDB.getDependentHolds(jobId, stepId).flatMap { holds =>
      logger.trace(s"Releasing ${holds.size} dependencies on job $jobId${stepId.map(" step " + _).getOrElse("")}")
      seqFutures(holds) { hold =>
        jobsDB.getLatestJobProgress(hold.jobId).flatMap { records =>
          // A step that is not current has no record: its hold is released and nothing else changes.
          val record = jobProgressRecordUtils.getCurrentStepRecord(records, hold.stepId)
          release(hold.jobId, hold.stepId, jobId, hold.dependentStepId, record.flatMap(_.stepAssignedTo),
            record.map(_.stepAssignedType).getOrElse(AssignedType.Unassigned),
            held = record.exists(_.stepAction == StepAction.Held), orgInfo, callbackActor)
        }
      }
    }
    result.failed.foreach(e => logger.error(s"Unable to release the dependencies on job $jobId${stepId.map(" step " + _).getOrElse("")}", e))
    result
  }

  /**
   * Releases one dependency hold of a step. If the step is held and no other hold remains (a
   * scheduled hold whose release time has passed does not count), the step becomes active again
   * and the callback actor is told to run it.
   */
  private def release(jobId: String, stepId: String, dependentJobId: String, dependentStepId: Option[String],
                      assignedTo: Option[String], assignedType: AssignedType, held: Boolean, orgInfo: OrgInfo,
                      callbackActor: ActorRef)(implicit ctx: RequestContext): Future[Done] = {
    val username = orgInfo.user.username
    for {
      holdId <- jobsDB.releaseDependency(jobId, stepId, dependentJobId, dependentStepId, username, assignedTo, assignedType)
      _ = jobHistoryEngine ! JobHistoryMessage(jobId, Some(stepId), username, JobHistoryAction.HoldReleased, Some(holdId), ctx)
      remainingHolds <- jobsDB.getActiveHolds(jobId, stepId)
      stillHeld = remainingHolds.exists(hold => Hold.getHoldType(hold) != HoldType.Scheduled ||
        hold.scheduledRelease.forall(_.compareTo(dateTimeFactory.now()) > 0))
      activated <- if (held && !stillHeld) {
        jobsDB.writeJobProgress(jobId, stepId, assignedTo, assignedType, StepAction.Activated, None, None).map(_.isDefined)
      } else {
        Future.successful(false)
      }
    } yield {
      if (activated) {
        logger.trace(s"Step $stepId in job $jobId has no holds left and is active again")
        jobHistoryEngine ! JobHistoryMessage(jobId, Some(stepId), username, JobHistoryAction.Activated, None, ctx)
        notificationEngine ! SendNotification(ctx.itemId, Notification(MessageType.StepHoldReleased, StepNotificationMessage(jobId, Seq(stepId))))
        callbackActor ! RunAfterDependencyReleasedMessage(StepExecutionInfo(jobId, stepId, ctx.itemId, orgInfo))
      }
      Done
    }
  }
}
