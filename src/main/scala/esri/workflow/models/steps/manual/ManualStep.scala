/*
 * Runs a manual workflow step as an actor that answers step messages. On execute, a step with
 * neither a prompt nor help text tells the sender it is running and then finishes; any other step
 * asks for user information, with Pause as the only allowed action. When the user's reply arrives,
 * the comment is resolved and saved, and the step finishes with the comment id as its output. Stop
 * requests are answered with paused.
 */
package esri.workflow.models.steps.manual

import akka.pattern.{ask, pipe}
import akka.util.Timeout
import org.apache.commons.lang3.StringUtils
import esri.workflow.actors.{ManualStepInfo, ManualStepInfoRequiredNotificationMessage}
import esri.workflow.da.JobsDB
import esri.workflow.models.ActivityManager
import esri.workflow.models.steps._
import esri.workflow.utils.WMXStringUtils
import play.api.Logger

import javax.inject.Inject
import scala.concurrent.duration._

class ManualStep @Inject()(
							val stringUtils: WMXStringUtils,
							val jobsDB: JobsDB,
							val activityManager: ActivityManager
							) extends StepActor with StepComments {
	val logger: Logger = Logger(this.getClass)
	
	override def stepReceive: PartialFunction[Any, Unit] = {
		case StepExecuteMessage(stepExecutionInfo, jsonArgs, stepHelp) =>
			// Captured here because sender() is tied to the message being handled and cannot be
			// relied on inside the later future callback.
			val s = sender()
			val args = getStepArgs(jsonArgs)
			// Nothing to show the user: report running, then finish once the reply arrives
			if (StringUtils.isBlank(args.userPrompt.getOrElse("")) && StringUtils.isBlank(stepHelp.helpText.getOrElse(""))) {
				logger.debug("Sending running for silent manual")
				implicit val timeout: Timeout = new Timeout(1.minute)
				implicit val ec = context.dispatcher
				(s ? StepRunningMessage(stepExecutionInfo, AllowedAction.ValueSet(AllowedAction.Pause, AllowedAction.Finish))).map(_ => {
					StepFinishedMessage(stepExecutionInfo)
				}).pipeTo(s)
			} else {
				val msg = ManualStepInfoRequiredNotificationMessage(stepExecutionInfo.jobId,
					stepExecutionInfo.stepId,
					"StepRunning",
					AllowedAction.ValueSet(AllowedAction.Pause),
					stepHelp.helpText,
					args.userPrompt,
					args.canComment,
					args.commentRequired)
				s ! StepInfoRequiredMessage(stepExecutionInfo, msg)
			}
		
		// Builds the same notification as the interactive execute path, so a repeated request gets
		// what the user was first shown.
		case GetInfoRequiredMessage(stepExecutionInfo, jsonArgs, stepHelp, _) =>
			val args = getStepArgs(jsonArgs)
			val msg = ManualStepInfoRequiredNotificationMessage(stepExecutionInfo.jobId,
				stepExecutionInfo.stepId,
				"StepRunning",
				AllowedAction.ValueSet(AllowedAction.Pause),
				stepHelp.helpText,
				args.userPrompt,
				args.canComment,
				args.commentRequired)
			sender() ! StepInfoRequiredMessage(stepExecutionInfo, msg)
		
		case StepInfoReceivedMessage(stepExecutionInfo, stepResponse, jsonArgs) =>
			val args = getStepArgs(jsonArgs)
			logger.trace(s"Got response from step ${stepExecutionInfo.stepId} on job ${stepExecutionInfo.jobId}")
			stepResponse match {
				case ManualStepInfo(_, _, _, commentOptional) =>
					val comment = getComment(commentOptional, args.canComment, args.commentRequired, stepExecutionInfo)
					val newCommentId = saveComment(comment, stepExecutionInfo)
					// The output holds a comment id only when saveComment returned one; otherwise
					// stepOutputs is None.
					val stepOutput = newCommentId.map((commentId) => {
						StepOutputs(None, commentId = Some(commentId))
					})
					logger.trace("App is done running")
					sender ! StepFinishedMessage(stepExecutionInfo, stepOutputs = stepOutput)
				case other =>
					logger.trace(s"Received $other instead")
					sender ! StepErrorMessage(stepExecutionInfo, "InvalidResponse")
					throw new Exception
			}
		
		case StepStopMessage(stepExecutionInfo, _, _) =>
			sender ! StepPausedMessage(stepExecutionInfo)
	}
	
	/**
	 * Missing JSON gives all-None arguments, which the execute handler treats as a silent step.
	 */
	private def getStepArgs(jsonArgs: Option[play.api.libs.json.JsObject]): ManualStepArgs = {
		if (jsonArgs.isDefined) {
			parseArgs[ManualStepArgs](jsonArgs)
		} else {
			ManualStepArgs(None, None, None)
		}
	}
	
}
