/*
 * Declares notifications tied to one job, such as a step asking the user for input and listing the
 * actions allowed.
 */
package esri.workflow.actors

import esri.workflow.models.steps.AllowedAction.AllowedActions

/**
 * The notification bus routes these to the key itemId_jobId (item "a", job "7" give "a_7") rather
 * than to the item alone.
 */
trait JobNotification extends NotificationMessage {
  val jobId: String
}

/**
  * Notifies clients the step requires information from the user.
  */
trait StepInfoRequiredMessage extends JobNotification {
  val jobId: String
  val stepId: String
  val msgCode: String
  val msg: String
  val allowedActions: AllowedActions
  val helpText: Option[String]

  def withHelpText(helpText: Option[String]): StepInfoRequiredMessage
}
