/*
 * Runs an attachment-collecting step as an actor. On execution, or on a full info request, it
 * loads the job's attachments, keeps those in the step's folder whose last modifier matches the
 * current user, and pipes the result back to itself as a private internal message. Handling that
 * message builds the notification describing what the widget accepts and sends it to the original
 * requester. A partial info request skips the database and replies at once with no attachments and
 * no link type. When the user's input arrives, the step reports running with no allowed actions
 * and then finished.
 */
package esri.workflow.models.steps

import javax.inject.Inject

import akka.actor.ActorRef
import esri.workflow.actors.{AttachmentDetails, AttachmentStepInfoRequiredNotificationMessage}
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.da.{Database, JobsDB}
import esri.workflow.utils.WMXStringUtils
import play.api.Logger
import play.api.libs.json.JsObject

import scala.concurrent.ExecutionContext

/** Displays an attachment widget to collect files/notes or links
  * from end user.
  * */
class AttachmentStep @Inject() (db: Database) extends StepActor {
  private implicit val executionContext: ExecutionContext = context.dispatcher
  override val logger = Logger(this.getClass)
  private lazy val jobsDB: JobsDB = db.jobsDB

  override def stepReceive = {
    case StepExecuteMessage(stepExecutionInfo, jsonArgs, stepHelp) =>
      // Captures the sender now, because sender() refers to whichever message is being handled
      // when the future later completes.
      val s = sender()
      val args = parseArgs[AttachmentStepArgs](jsonArgs)

      val ctx = RequestContext(stepExecutionInfo.orgInfo.token, stepExecutionInfo.itemId)
      jobsDB.getJobAttachments(stepExecutionInfo.jobId)(ctx).map { jobAttachments =>
        val attachments = jobAttachments.flatMap { attachment =>
          // Keeps an attachment only when its folder matches the configured folder and its
          // lastModifiedBy contains the current user's username; every other attachment is
          // dropped.
          if (WMXStringUtils.matchFolder(args.folder, attachment.folder) && attachment.lastModifiedBy.contains(stepExecutionInfo.orgInfo.user.username)) {
            Some(AttachmentDetails(attachment.alias, WMXStringUtils.stripCurlyBraces(attachment.attachmentId), attachment.lastModified, attachment.attachmentUri))
          }
          else None
        }

        // Carries the captured sender s, so the internal handler replies to the original requester
        // rather than to self.
        StepExecuteInternal(stepExecutionInfo, jsonArgs, stepHelp, attachments, s)
      } pipeToWithExecutionInfo (stepExecutionInfo, self, sender())

    // Arrives from the piped future and parses the args again, because only the raw JSON travels
    // in the message.
    case StepExecuteInternal(stepExecutionInfo, jsonArgs, stepHelp, attachments, s) =>
      val args = parseArgs[AttachmentStepArgs](jsonArgs)
      //Missing AttachmentLinkType is interpreted as Url
      val acceptedLinkType = if (args.acceptLinked) Some(args.acceptedLinkType.getOrElse(AttachmentLinkType.Url)) else None
      // Pause is the only action offered while the widget waits for input.
      val msg = AttachmentStepInfoRequiredNotificationMessage(stepExecutionInfo.jobId, stepExecutionInfo.stepId, "StepRunning", AllowedAction.ValueSet(AllowedAction.Pause), stepHelp.helpText, args.userPrompt, args.folder, args.acceptEmbedded, args.acceptLinked, args.acceptedFileTypes, acceptedLinkType, args.viewExisting, args.editExisting, attachments)
      s ! StepInfoRequiredMessage(stepExecutionInfo, msg)

    case GetInfoRequiredMessage(stepExecutionInfo, jsonArgs, stepHelp, isPartial) =>
      val s = sender()
      val args = parseArgs[AttachmentStepArgs](jsonArgs)

      // Partial requests answer synchronously without loading attachments, sending an empty list
      // and no link type whatever acceptLinked is.
      if (isPartial) {
        val msg = AttachmentStepInfoRequiredNotificationMessage(stepExecutionInfo.jobId, stepExecutionInfo.stepId, "StepRunning", AllowedAction.ValueSet(AllowedAction.Pause), stepHelp.helpText, args.userPrompt, args.folder, args.acceptEmbedded, args.acceptLinked, args.acceptedFileTypes, None, args.viewExisting, args.editExisting, Seq())
        s ! StepInfoRequiredMessage(stepExecutionInfo, msg)
      }
      else {
        val ctx = RequestContext(stepExecutionInfo.orgInfo.token, stepExecutionInfo.itemId)
        // Uses the same filtering as the execute path, and both paths end in StepExecuteInternal,
        // so a full info request resends the whole notification.
        jobsDB.getJobAttachments(stepExecutionInfo.jobId)(ctx).map { jobAttachments =>
          val attachments = jobAttachments.flatMap { attachment =>
            if (WMXStringUtils.matchFolder(args.folder, attachment.folder) && attachment.lastModifiedBy.contains(stepExecutionInfo.orgInfo.user.username)) {
              Some(AttachmentDetails(attachment.alias, WMXStringUtils.stripCurlyBraces(attachment.attachmentId), attachment.lastModified, attachment.attachmentUri))
            }
            else None
          }

          StepExecuteInternal(stepExecutionInfo, jsonArgs, stepHelp, attachments, s)
        } pipeToWithExecutionInfo (stepExecutionInfo, self, sender())
      }

    case StepInfoReceivedMessage(stepExecutionInfo, _, _) =>
      logger.trace(s"Received message indicating attachment step is complete")
      // The step reports running with an empty action set first, then finished.
      sender() ! StepRunningMessage(stepExecutionInfo, AllowedAction.ValueSet())
      sender() ! StepFinishedMessage(stepExecutionInfo)
  }

  /**
   * Private, so only this actor builds it. originalSender is the requester captured before the
   * asynchronous lookup.
   */
  private case class StepExecuteInternal(stepExecutionInfo: StepExecutionInfo, jsonArgs: Option[JsObject], stepHelp: StepHelp = StepHelp(None, None),
                                 attachments:Seq[AttachmentDetails], originalSender: ActorRef)
}
