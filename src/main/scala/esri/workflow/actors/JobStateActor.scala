/*
 * Answers a subscribe message by building one job-state notification for a job and sending it to
 * the parent actor. The job's location flag, basic record and latest progress are loaded in
 * parallel, then the job's diagram, and each current step's progress record becomes a StepState. A
 * step waiting for info gets a detailed message by asking that step type's actor and then running
 * arcade processing over it. Every other step gets a notification derived from its progress
 * record's action and JSON details. All of this runs on futures after receive returns, and the
 * parent is sent nothing if any lookup fails or is filtered out.
 */
package esri.workflow.actors

import javax.inject.Inject

import akka.actor.Actor
import akka.pattern.ask
import akka.util.Timeout
import esri.workflow.da.Database
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.exceptions.WorkflowException
import esri.workflow.models.da.DataStoreJobBasic
import esri.workflow.models.da.diagram.DiagramUtils
import esri.workflow.models.portal.OrgInfo
import esri.workflow.models.portal.User.UserComparisons
import esri.workflow.models.rest.AssignedType
import esri.workflow.models.steps._
import esri.workflow.models.{StepAction, _}
import esri.workflow.utils.{JobProgressRecordUtils, LatestJobProgressRecords, NotificationMessageUtility, ZonedDateTimeFactory}
import play.api.Logger
import play.api.libs.json.Json

import scala.concurrent.Future
import scala.concurrent.duration._

/**
 * Actor responsible for collecting job progress state and generating the corresponding notification object
 */
class JobStateActor @Inject()(db: Database, dateTimeFactory: ZonedDateTimeFactory, private val jobProgressRecordUtils: JobProgressRecordUtils, private val stepFactory: StepFactory, private val notificationMessageUtility: NotificationMessageUtility) extends Actor {
  /**
   * Resolved on first use rather than when the actor is constructed.
   */
  private lazy val jobsDB = db.jobsDB
  //maps previous message codes to the ones used now
  private val previousMessageCodes = Map("AttachmentFailed" -> "StepFailed",
    "CleanupFailed" -> "StepFailed",
    "CreateVersionFailed" -> "CreateVersionNoneCreated",
    "DefineLocationFailed" -> "StepFailed",
    "OpenAppFailed" -> "InvalidResponse",
    "ProMappingFailed" -> "StepFailed",
    "QuestionFailed" -> "StepFailed",
    "SendEmailFailed" -> "StepFailed",
    "Survey123Failed" -> "StepFailed",
    "UpdateJobPropertiesFailed" -> "StepFailed",
    "UpdateJobRelatedPropertiesFailed" -> "StepFailed",
    "GPFailed" -> "StepFailed")

  import scala.concurrent.ExecutionContext.Implicits.global

  val logger: Logger = Logger(this.getClass)

  /**
   * Only subscribe messages are handled. The work continues asynchronously, so the actor is free
   * for the next message at once.
   */
  override def receive: Receive = {
    case JobStateSubscribeMessage(jobId, ctx, orgInfo) =>
      sendJobStateNotification(jobId, ctx, orgInfo)
  }

  /**
   * Maps one progress record to a notification by its step action. It returns None for Activated,
   * for unlisted actions, and when Running, Stopped or WaitingForInfo records lack usable details.
   */
  def createNotification(jobProgressRecord: JobProgressRecord): Option[Notification] = {
    logger.trace(s"Converting $jobProgressRecord into a Notification")
    val notification = jobProgressRecord.stepAction match {
      case StepAction.Activated => None
      case StepAction.Started =>
        val baseStartNotification = Some(Notification(MessageType.StepStarted, StepNotificationMessage(jobProgressRecord.jobId, Seq(jobProgressRecord.stepId))))

        // For example, details of {"message": {...}} turn a started step into StepInfoRequired
        // carrying that JSON value. Details without a message field keep the StepStarted
        // notification.
        jobProgressRecord.stepDetails match {
          case Some(detailsOption) =>
            //a message in the details turns this into an info required notification
            (Json.parse(detailsOption) \ "message").toOption.map { value =>
              Some(Notification(MessageType.StepInfoRequired, JsonMessage(value)))
            }.getOrElse(baseStartNotification)
          case None => baseStartNotification
        }

      case StepAction.Running =>
        jobProgressRecord.stepDetails match {
          case Some(detailsOption) =>
            // Details that don't validate still produce a progress notification, just with an
            // empty allowed-action set.
            val details = Json.parse(detailsOption).validate[RunningStepDetails].getOrElse(RunningStepDetails(AllowedAction.ValueSet()))

            Some(Notification(MessageType.StepProgress, StepProgressNotificationMessage(jobProgressRecord.jobId, Seq(jobProgressRecord.stepId), "StepRunning", allowedActions = details.allowedActions)))
          case None =>
            logger.warn(s"Unable to create step running notification, no step details exist in job progress record for job ${jobProgressRecord.jobId}, step ${jobProgressRecord.stepId}")
            None
        }
      case StepAction.Stopped =>

        jobProgressRecord.stepDetails match {
          case Some(detailsOption) =>
            // Details that don't validate fall back to a cancellation with no code, so unreadable
            // stopped details are reported as StepCancelled.
            val details = Json.parse(detailsOption).validate[StoppedStepDetails].getOrElse(StoppedStepDetails(MessageType.StepCancelled, None))
            // A missing code becomes an empty string, which the code map passes through unchanged.
            val msgCode = details.msgCode.getOrElse("")
            details.detailType match {
              case MessageType.StepCancelled =>
                Some(Notification(MessageType.StepCancelled, StepNotificationMessage(jobProgressRecord.jobId, Seq(jobProgressRecord.stepId))))

              case MessageType.StepPaused =>

                Some(Notification(MessageType.StepPaused, StepNotificationMessage(jobProgressRecord.jobId, Seq(jobProgressRecord.stepId))))

              case MessageType.StepError =>

                // Older codes are translated, so "GPFailed" is sent as "StepFailed". Codes absent
                // from the map are sent as they are.
                Some(Notification(MessageType.StepError, StepMessageNotificationMessage(jobProgressRecord.jobId, jobProgressRecord.stepId, previousMessageCodes.getOrElse(msgCode, msgCode))))

              case MessageType.StepStopped =>

                Some(Notification(MessageType.StepStopped, StepMessageNotificationMessage(jobProgressRecord.jobId, jobProgressRecord.stepId, previousMessageCodes.getOrElse(msgCode, msgCode))))

              case _ =>
                logger.warn(s"Unable to create step stopped notification, invalid message type ${details.detailType} for step action, job ${jobProgressRecord.jobId}, step ${jobProgressRecord.stepId}")
                None
            }

          case None =>
            logger.warn(s"Unable to create step stopped notification, no step details exist in job progress record for job ${jobProgressRecord.jobId}, step ${jobProgressRecord.stepId}")
            None
        }

      case StepAction.WaitingForInfo =>

        jobProgressRecord.stepDetails match {
          case Some(detailsOption) =>
            // Unlike a started step, a waiting step whose details lack a message produces no
            // notification at all.
            val msg = (Json.parse(detailsOption) \ "message").toOption.map { v =>
              Notification(MessageType.StepInfoRequired, JsonMessage(v))
            }

            if (msg.isEmpty) logger.warn(s"Unable to create step info required notification, invalid details '$detailsOption' for job ${jobProgressRecord.jobId}, step ${jobProgressRecord.stepId}")
            msg
          case None =>
            logger.warn(s"Unable to create step info required notification, no step details exist in job progress record for job ${jobProgressRecord.jobId}, step ${jobProgressRecord.stepId}")
            None
        }

      case StepAction.Held =>
        if (jobProgressRecord.stepDetails.isDefined) {
          // Returns the held and dependency flags plus optional hold details, which supply the
          // release, manual and dependency fields below.
          val (held, dependencies, holdDetails) = jobProgressRecordUtils.getHoldInfo(jobProgressRecord, bufferHoldTime = true)
          val scheduledRelease = holdDetails.flatMap(_.scheduledRelease)
          val manual = holdDetails.flatMap(_.manual)
          val dependency = holdDetails.flatMap(_.dependency)
          logger.debug(s"Hold details $holdDetails")

          //the hold may have expired, in which case no notification is created
          if (!held && !dependencies) {
            logger.trace("Hold is expired so treating it as active")
            None
          } else {
            Some(Notification(MessageType.StepHeld, StepHeldNotificationMessage(jobProgressRecord.jobId, Seq(jobProgressRecord.stepId), scheduledRelease, manual, dependency)))
          }
        } else {
          // A held record without details still reports a hold, with every hold field empty.
          Some(Notification(MessageType.StepHeld, StepHeldNotificationMessage(jobProgressRecord.jobId, Seq(jobProgressRecord.stepId), None, None, None)))
        }

      case _ => None
    }

    logger.debug(s"Resulting notification is $notification")
    notification
  }

  /**
   * Sends the parent a JobState notification once every lookup and every per-step future has
   * completed. A failure or filtered-out value anywhere ends the chain silently, with no message
   * sent.
   */
  def sendJobStateNotification(jobId: String, ctx: RequestContext, orgInfo: OrgInfo): Unit = {
    logger.trace(s"Sending job state message for $jobId")

    for {
      // The binding depends on the order of the three futures. A result that doesn't fit this
      // pattern filters the future out, so no notification is sent.
      Seq(hasLocation: Boolean, job: DataStoreJobBasic, progress: LatestJobProgressRecords) <- Future.sequence(Seq(
        jobsDB.hasJobLocation(jobId, ctx),
        jobsDB.getJobBasic(jobId, ctx),
        jobsDB.getLatestJobProgress(jobId, ctx)))

      // Runs after the first three lookups because it needs the job's diagram id and version.
      diagram <- jobsDB.getJobDiagram(job.diagram, job.diagramVersion, ctx)
      // A null diagram fails this filter, and nothing is sent for the job.
      if diagram != null

      //without any progress records an empty set is used
      progressRecords = if (progress.nonEmpty) {
        progress
      } else {
        logger.warn(s"Unable to determine current step for job $jobId (${job.jobName})")
        LatestJobProgressRecords(Seq.empty)
      }
      records = jobProgressRecordUtils.getCurrentStepRecords(progressRecords)
      _ = logger.trace(s"Records: $records")
      // Each current record becomes a future StepState; the sequence keeps the records' order in
      // the resulting list.
      stepStates <- Future.sequence(records.map { record: JobProgressRecord =>
        val stepId = record.stepId
        val stepExecutionInfo = StepExecutionInfo(job.jobId, stepId, ctx.itemId, orgInfo)
        // A step that is not in the diagram throws here, which fails the whole chain so no job
        // state is sent.
        val step = DiagramUtils.findStep(diagram.diagramDetails.steps, record.stepId).getOrElse(throw new WorkflowException(s"Unable to find step $stepId in job $jobId"))

        record.stepAction match {
          case StepAction.WaitingForInfo =>
            //only check to see if the user is assigned if the step is assigned to a user
            val isAssigned = record.stepAssignedType == AssignedType.User && orgInfo.user.usernameEquals(record.stepAssignedTo.getOrElse(""))

            getStepInfoRequiredMessage(step, stepExecutionInfo, isAssigned)
              .map {
                Some(_)
              } recoverWith { case e: Throwable =>
              logger.error(s"Received error while getting the StepInfoRequiredMessage: $e")
              Future.successful(None)
            } flatMap {
              case Some(msg) =>
                for {
                  updatedMsg <- msg.notification match {
                    // Only StepInfoRequiredMessage notifications get arcade processing. It uses
                    // the full job and the unfiltered latest progress, not the possibly empty
                    // substitute.
                    case si: esri.workflow.actors.StepInfoRequiredMessage => jobsDB.getJob(jobId, ctx).map(completeJob => notificationMessageUtility.processStepInfoRequiredArcade(si, orgInfo.user, completeJob, progress, stepId, diagram)(ctx))

                    case m => Future.successful(m)
                  }
                  // A null result filters out this step's future, which fails the whole job-state
                  // chain.
                  if updatedMsg != null
                } yield {
                  logger.debug("Done parsing message")
                  val notification = Notification(MessageType.StepInfoRequired, updatedMsg)
                  StepState(Some(stepId), Some(step.name), record.stepAssignedTo, record.stepAssignedType, step.canSkip, Some(notification))
                }

              case None =>
                //build simple status message without any extra info
                Future.successful(StepState(Some(stepId), Some(step.name), record.stepAssignedTo, record.stepAssignedType, step.canSkip, None))
            } map { result =>
              result
            }
          case _ =>
            //build simple status message
            val currentNotification = createNotification(record)
            Future.successful(StepState(Some(stepId), Some(step.name), record.stepAssignedTo, record.stepAssignedType, step.canSkip, currentNotification))
        }
      })

      if stepStates != null
    } yield {
      // Sent to the parent from the future's callback, after the per-step futures finish.
      context.parent ! Notification(MessageType.JobState, JobStateNotificationMessage(job.jobId, job.jobStatus, job.jobTemplateName, job.percentComplete, job.diagram, job.diagramVersion, hasLocation, stepStates))
    }
  }

  /**
   * Helper function to request the correct info required message from the step actor
   *
   * @param step              The current step definition
   * @param stepExecutionInfo The current step execution info
   * @param isAssigned        A flag that determines if the requesting user is the assigned user for the step
   * @return The StepInfoRequiredMessage constructed by the step actor
   */
  private def getStepInfoRequiredMessage(step: esri.workflow.models.rest.diagram.Step, stepExecutionInfo: StepExecutionInfo, isAssigned: Boolean): Future[esri.workflow.models.steps.StepInfoRequiredMessage] = {
    // An unanswered ask fails after 30 seconds, and the caller's recovery turns that into a state
    // with no notification.
    implicit val timeout = Timeout(30.seconds)

    logger.debug(s"Requesting for details")
    // The step actor is chosen by the step's action type.
    val actor = stepFactory.getStepActor(step.action.actionType)
    logger.debug(s"Got actor, $actor, for step type: ${step.action.actionType}")

    val stepHelp = StepHelp(step.helpText, step.helpUrl)

    (actor ? GetInfoRequiredMessage(stepExecutionInfo, step.action.args, stepHelp, isPartial = !isAssigned)).mapTo[esri.workflow.models.steps.StepInfoRequiredMessage].map { msg =>
      logger.debug(s"Received StepStepInfoRequiredMessage: $msg")
      msg
    }
  }
}

/**
 * Holds a factory trait whose apply yields a new actor instance.
 */
object JobStateActor {

  trait Factory {
    def apply(): Actor
  }

}
