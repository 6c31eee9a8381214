package esri.workflow.models.steps

import akka.actor.ActorRef
import esri.workflow.actors.{NotificationMessage, StepResponseMessage}
import esri.workflow.models.portal.OrgInfo
import esri.workflow.models.steps.AllowedAction.AllowedActions
import play.api.libs.json._

object AllowedAction extends Enumeration {
  type AllowedAction = Value
  type AllowedActions = ValueSet

  /**
   * Ids follow declaration order, so Cancel, Pause, Finish and Refresh are bits 1, 2, 4 and 8 on
   * the wire. Reordering or inserting values changes what stored or sent numbers mean.
   */
  val Cancel = Value
  val Pause = Value
  val Finish = Value
  val Refresh = Value

  /**
   * A set is read as one Long bitmask, so only ids below 64 can be carried. For example, 5 reads
   * as Cancel and Finish.
   */
  private val reads = JsPath.read[Long].map(x => ValueSet.fromBitMask(Seq(x).toArray))
  /**
   * Only the first 64-bit word is written, which matches the single word that reads accepts.
   */
  private val writes = Writes[AllowedActions](t => JsNumber(t.toBitMask.head))

  /**
   * This implicit is what serialises AllowedActions fields such as
   * StepRunningMessage.allowedActions as a plain number.
   */
  implicit val format = Format[AllowedActions](reads, writes)
}

case class StepHelp(helpText: Option[String], helpUrl: Option[String])

case class StepExecutionInfo(jobId: String, stepId: String, itemId: String, orgInfo: OrgInfo)

trait CheckStatusMessage{
  def withSender(originalSender:ActorRef):CheckStatusMessageWithSender
}
trait CheckStatusMessageWithSender

/**
 * Message to indicate step  should execute
 */
case class StepExecuteMessage(stepExecutionInfo: StepExecutionInfo, args: Option[JsObject], stepHelp: StepHelp = StepHelp(None, None))

/**
 * Indicate that step requires more info
 */
case class GetInfoRequiredMessage(stepExecutionInfo: StepExecutionInfo, args: Option[JsObject], stepHelp: StepHelp = StepHelp(None, None), isPartial: Boolean = false)

/**
 * Message to indicate step finished
 */
case class StepFinishedMessage(stepExecutionInfo: StepExecutionInfo, returnValue: Any = StepReturnValue.STEP_SUCCESS, stepOutputs: Option[StepOutputs] = None, msg: String = "StepFinished")

/**
 * Message to indicate step is running
 */
case class StepRunningMessage(stepExecutionInfo: StepExecutionInfo, allowedActions: AllowedActions, details: Option[String] = None)

/**
 * Details Message from step during execution
 */
case class StepDetailsMessage(stepExecutionInfo: StepExecutionInfo, details: String)

/**
 * Indicate error in step execution
 */
case class StepErrorMessage(stepExecutionInfo: StepExecutionInfo, errCode: String)

/**
 * Indicate step needs more information from user to check status
 */
case class StepInfoRequiredMessage(stepExecutionInfo: StepExecutionInfo, notification: NotificationMessage)

/**
 * Indicate step has received necessary information in order to check status
 */
case class StepInfoReceivedMessage(stepExecutionInfo: StepExecutionInfo, stepResponse: StepResponseMessage, args: Option[JsObject])

/**
 * Indicate an error occured while trying to retrieve pending info from user
 */
case class StepInfoRequiredErrorMessage(stepExecutionInfo: StepExecutionInfo, msg: String)

/**
 * User requested to stop step
 */
case class StepStopMessage(stepExecutionInfo: StepExecutionInfo, args: Option[JsObject], details: Option[String])

/**
 * Step is cancelled
 */
case class StepCancelledMessage(stepExecutionInfo: StepExecutionInfo)

/**
 * Step is paused
 */
case class StepPausedMessage(stepExecutionInfo: StepExecutionInfo)

/**
 * Status should be refreshed
 */
case class StepRefreshMessage(stepExecutionInfo: StepExecutionInfo, args: Option[JsObject])

case class RunAfterDependencyReleasedMessage(stepExecutionInfo: StepExecutionInfo)
