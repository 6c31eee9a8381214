/*
 * An actor step that asks a question and finishes with the chosen answer's value. On execute, it
 * replies with a notification listing the configured responses in order. When the answer arrives,
 * it reports running and rejects wrong response types or values outside the configured options.
 * Otherwise it saves any comment and finishes with the value as the step result.
 */
package esri.workflow.models.steps

import javax.inject.Inject

import esri.workflow.actors._
import esri.workflow.da.JobsDB
import esri.workflow.models.steps.AllowedAction.ValueSet
import esri.workflow.models.ActivityManager
import esri.workflow.utils._
import play.api.Logger

class QuestionStep @Inject()(override val jobsDB: JobsDB, override val stringUtils: WMXStringUtils,
                             override val activityManager: ActivityManager)
  extends StepActor with StepComments{

  override val logger = Logger(this.getClass)
  private implicit val executionContext = context.dispatcher

  override def stepReceive = {
    case StepExecuteMessage(stepExecutionInfo, jsonArgs, stepHelp) =>

      val args = parseArgs[QuestionStepArgs](jsonArgs)
      sender ! StepInfoRequiredMessage(stepExecutionInfo,QuestionStepInfoRequiredNotificationMessage(
        stepExecutionInfo.jobId,
        stepExecutionInfo.stepId,
        "StepRunning",
        ValueSet(AllowedAction.Cancel),
        stepHelp.helpText,
        args.question,
        args.questionResponses.values.toSeq.sortBy(_.order).map(r => QuestionMessageResponse(r.displayName, r.value)),
        args.canComment,
        args.commentRequired
      ))

    case GetInfoRequiredMessage(stepExecutionInfo, jsonArgs, stepHelp, _) =>
      // Reuses the execute path, and passes the original sender so the notification goes back to
      // the requester rather than to this actor.
      self.tell(StepExecuteMessage(stepExecutionInfo, jsonArgs, stepHelp), sender)

    case StepInfoReceivedMessage(stepExecutionInfo, stepResponse, jsonArgs)=>
      val args = parseArgs[QuestionStepArgs](jsonArgs)

      logger.trace(s"Got answer to question for step ${stepExecutionInfo.stepId} on job ${stepExecutionInfo.jobId}")
      sender ! StepRunningMessage(stepExecutionInfo, ValueSet())
      val (value, comment) = stepResponse match {
        case QuestionStepInfo(_, _, value, maybeComment) =>
          (value, getComment(maybeComment, args.canComment, args.commentRequired, stepExecutionInfo))
        case other =>
          logger.trace(s"Received $other instead")
          sender ! StepErrorMessage(stepExecutionInfo, "InvalidResponse")
          // Any other response type is reported to the sender as an error before throwing, so the
          // step goes no further.
          throw new Exception()
      }

      //make sure this value is within the options we gave
      if (!args.questionResponses.values.exists(_.value == value)){
        logger.warn(s"Value $value is not an expected response value to the question")
        sender ! StepErrorMessage(stepExecutionInfo, "InvalidQuestionResponse")
        throw new Exception()
      }

      logger.trace(s"Question step response is $value")
      // getComment has already applied the canComment and commentRequired flags; the id returned
      // here becomes the commentId in the step outputs.
      val newCommentId = saveComment(comment, stepExecutionInfo)

      val stepOutput = StepOutputs(None, success = Some(true), commentId = newCommentId)
      sender ! StepFinishedMessage(stepExecutionInfo, value, Some(stepOutput))
  }
}
