/*
 * Routes step lifecycle callbacks to the job action executor. Each case unpacks the
 * StepExecutionInfo, builds a RequestContext from the org token and item id, and calls the
 * matching executor method. Finished and error messages both end the run through doneRunning, and
 * cancel and pause messages both go through doneStopping. Only the running message answers its
 * sender; anything unmatched is logged as a warning and dropped.
 */
package esri.workflow.models.steps

import akka.Done
import akka.actor.Actor
import esri.workflow.actors.MessageType
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.models.{JobActionExecutor, StoppedStepDetails}
import play.api.Logger

import scala.concurrent.ExecutionContext

/**
  * Handles step callback messages
  */
class StepCallbackActor(jobActionExecutor: JobActionExecutor) extends Actor {
  private[this] val logger = Logger(this.getClass)

  /**
   * The dispatcher runs the foreach callback on the Future that startRunning returns.
   */
  private[this] implicit val ec: ExecutionContext = context.dispatcher

  def receive: Receive = {
    case StepFinishedMessage(info@StepExecutionInfo(jobId, stepId, itemId, orgInfo), returnValue, stepOutputs, msg) if info != null =>
      logger.trace(s"Step ${stepId} finished on ${jobId}")
      logger.trace(s"Step ${stepId}: returnValue=${returnValue}, stepOutput=${stepOutputs}")
      val details = StoppedStepDetails(MessageType.StepStopped, Some(msg))
      // On success the return value and outputs are passed on, and the message text becomes the
      // stop details under StepStopped.
      jobActionExecutor.doneRunning(jobId, stepId, orgInfo, Some(returnValue), stepOutputs, stepStoppedDetails = details)(RequestContext(orgInfo.token, itemId))

    case StepErrorMessage(info@StepExecutionInfo(jobId, stepId, itemId, orgInfo), errCode) if info != null =>
      logger.trace(s"Step ${stepId} on ${jobId} failed with message ${errCode}")
      val details = StoppedStepDetails(MessageType.StepError, Some(errCode))
      // On failure, failed is set and no return value or outputs are passed; the error code
      // becomes the StepError details.
      jobActionExecutor.doneRunning(jobId, stepId, orgInfo, failed = true, stepStoppedDetails = details)(RequestContext(orgInfo.token, itemId))

    case StepRunningMessage(info@StepExecutionInfo(jobId, stepId, itemId, orgInfo), allowedActions, details) if info != null =>
      logger.trace(s"Step ${stepId} on ${jobId} sent allowedActions ${allowedActions} with details ${details}")
      // The sender is captured now because it changes once the actor handles its next message, and
      // the reply below runs later on another thread.
      val s = sender
      // Done is sent only if the Future succeeds; if it fails, the sender gets no reply.
      jobActionExecutor.startRunning(jobId, stepId, orgInfo, allowedActions, details)(RequestContext(orgInfo.token, itemId)).foreach { _ =>
        s ! Done
      }

    case StepCancelledMessage(info@StepExecutionInfo(jobId, stepId, itemId, orgInfo)) if info != null =>
      logger.trace(s"Step ${stepId} on ${jobId} is cancelled")
      // A cancelled step is stopped with isCancelled = true, unlike a paused step below.
      jobActionExecutor.doneStopping(jobId, stepId, orgInfo, isCancelled = true)(RequestContext(orgInfo.token, itemId))

    case StepPausedMessage(info@StepExecutionInfo(jobId, stepId, itemId, orgInfo)) if info != null =>
      logger.trace(s"Step ${stepId} on ${jobId} is paused")
      jobActionExecutor.doneStopping(jobId, stepId, orgInfo, isCancelled = false)(RequestContext(orgInfo.token, itemId))

    case StepInfoRequiredMessage(info@StepExecutionInfo(jobId, stepId, itemId, orgInfo), msg) if info != null =>
      logger.trace(s"Step ${stepId} on ${jobId} requesting more information ${msg}")
      jobActionExecutor.requestRequiredInfo(jobId, stepId, orgInfo, msg)(RequestContext(orgInfo.token, itemId))

    case RunAfterDependencyReleasedMessage(info@StepExecutionInfo(jobId, stepId, itemId, orgInfo)) if info != null =>
      logger.trace(s"Running step ${stepId} on job ${jobId}")
      // Only this step is run, wrapped as a one-element sequence.
      jobActionExecutor.runAfterDependency(jobId, Some(Seq(stepId)), orgInfo)(RequestContext(orgInfo.token, itemId))

    case x => logger.warn(s"Got unexpected message ${x}")
  }
}
