package esri.workflow.actors

import java.util.{Locale, ResourceBundle}

import esri.workflow.WorkflowConstants.Fields
import esri.workflow.models.steps.AllowedAction
import esri.workflow.models.steps.AllowedAction.AllowedActions
import esri.workflow.utils.JsonHelpers._
import play.api.libs.json._

import scala.util.Try

/**
  * A message to notify about the requirement of additional information for the given job to continue processing past
  * the given step.
  *
  * @param jobId            the job ID
  * @param stepId           the ID of the step in the given job that received the request for an user decision
  * @param msgCode          the message code
  * @param msg              the description explaining the reason or need for the requested input
  * @param allowedActions   the allowed user actions to constrain allows for a specific permissible set or to not
  *                         constrain permissible actions use an empty set or omit this parameter
  * @param helpText         information regarding what is being asked of the entity performing the manual step
  * @param userPrompt       a prompt to use, if any, in the user interface
  * @param canComment       if specified and true, instruct the user interface to facilitate the specification of a
  *                         comment; if false, specify that a comment is not allowed
  * @param commentRequired  if specified and true, instruct the user interface to require the specification of a comment
  *                         in order to post user feedback
  */
case class ManualStepInfoRequiredNotificationMessage(
  jobId: String, stepId: String, msgCode: String, msg: String, allowedActions: AllowedActions,
  helpText: Option[String], userPrompt: Option[String], canComment: Option[Boolean], commentRequired: Option[Boolean])
  extends StepInfoRequiredMessage {

  /**
    * Gets a copy of this message but with the help text replaced with the specified text.
    *
    * @param newHelpText new help text to use in the copy
    * @return copy of this message with the new help text
    */
  override def withHelpText(newHelpText: Option[String]): StepInfoRequiredMessage = copy(helpText = newHelpText)

}

/**
  * Factory for [[ManualStepInfoRequiredNotificationMessage]] instances.
  */
object ManualStepInfoRequiredNotificationMessage {

  import Fields._

  /** the resource bundle to use in this class for messages */
  private lazy val bundle = ResourceBundle.getBundle(
    "esri.workflow.i18n.StepProgressMessages", new Locale("en", "US"))

  /**
    * @param jobId            the job ID
    * @param stepId           the ID of the step in the given job that received the request for an user decision
    * @param msgCode          the message code
    * @param allowedActions   the allowed user actions to constrain allows for a specific permissible set or to not
    *                         constrain permissible actions use an empty set or omit this parameter
    * @param helpText         information regarding what is being asked of the entity performing the manual step
    * @param userPrompt       a prompt to use, if any, in the user interface
    * @param canComment       if specified and true, instruct the user interface to facilitate the specification of a
    *                         comment; if false, specify that a comment is not allowed
    * @param commentRequired  if specified and true, instruct the user interface to require the specification of a comment
    *                         in order to post user feedback
    */
  def apply(jobId: String, stepId: String, msgCode: String, allowedActions: AllowedActions = AllowedAction.ValueSet(),
            helpText: Option[String], userPrompt: Option[String], canComment: Option[Boolean],
            commentRequired: Option[Boolean]): ManualStepInfoRequiredNotificationMessage = {
    // look up the descriptive message using a msgCode or default to using the code if the message does not exist
    val msg = Try(bundle.getString(msgCode)).getOrElse(msgCode)

    // At this point msg is always the en-US bundle text for msgCode, or msgCode itself when no
    // entry exists. Because the lazy bundle is first loaded inside the Try, a missing bundle file
    // also falls back to the code, and loading is tried again on the next call. A null msgCode
    // makes getString throw, so msg ends up null as well.
    new ManualStepInfoRequiredNotificationMessage(
      jobId, stepId, msgCode, msg, allowedActions, helpText, userPrompt, canComment, commentRequired)
  }

  /** the JSON writer for this message type, always emitting the user prompt field */
  private val writer: OWrites[ManualStepInfoRequiredNotificationMessage] =
    // Json.format leaves out Option fields that are None, so without ensureField a message with no
    // user prompt would be written without that field at all.
    Json.format[ManualStepInfoRequiredNotificationMessage].ensureField(userPrompt)

  /** the JSON reader for this message type */
  private val reader: Reads[ManualStepInfoRequiredNotificationMessage] =
    // Reading uses the plain macro format, so a missing user prompt reads as None, and msg is
    // taken as stored rather than looked up again in the bundle.
    Json.format[ManualStepInfoRequiredNotificationMessage].reads

  /** implicit message format for input/output */
  implicit val format: Format[ManualStepInfoRequiredNotificationMessage] = OFormat(reader, writer)

}
