/*
 * Builds a step notification that carries job ids, a prompt, allowed actions and job property
 * details, with JSON support. The companion's apply looks up msgCode in a fixed en-US resource
 * bundle to fill msg, and Json.format reads and writes all the fields.
 */
package esri.workflow.actors

import java.util.{Locale, ResourceBundle}

import esri.workflow.models.steps.AllowedAction._
import esri.workflow.models.steps.StepMode
import play.api.libs.json.{Format, Json}

import scala.util.Try

object UpdateJobRelatedPropertiesStepInfoRequiredNotificationMessage {

  /**
   * The bundle loads lazily on first use, inside the Try in apply, so a missing bundle also makes
   * msg fall back to msgCode.
   */
  private lazy val bundle = ResourceBundle.getBundle(
    "esri.workflow.i18n.StepProgressMessages",
    new Locale("en", "US")
  )

  def apply(
    jobId: String,
    stepId: String,
    jobTemplateId: String,
    msgCode: String,
    allowedActions: AllowedActions = ValueSet(),
    helpText: Option[String],
    prompt: String,
    stepMode: StepMode,
    properties: Seq[JobPropertyDetails],
    canComment: Option[Boolean],
    commentRequired: Option[Boolean]
  ): UpdateJobRelatedPropertiesStepInfoRequiredNotificationMessage = {

    // Falls back to the message code itself when no localized text exists
    val msg = Try(bundle.getString(msgCode)).getOrElse(msgCode)

    UpdateJobRelatedPropertiesStepInfoRequiredNotificationMessage(
      jobId,
      stepId,
      jobTemplateId,
      msgCode,
      msg,
      allowedActions,
      helpText,
      prompt,
      stepMode,
      properties,
      canComment,
      commentRequired
    )
  }

  implicit val format: Format[UpdateJobRelatedPropertiesStepInfoRequiredNotificationMessage] =
    // The macro needs implicit Formats for AllowedActions, StepMode and JobPropertyDetails in
    // scope.
    Json.format[UpdateJobRelatedPropertiesStepInfoRequiredNotificationMessage]

}

case class UpdateJobRelatedPropertiesStepInfoRequiredNotificationMessage(
  jobId: String,
  stepId: String,
  jobTemplateId: String,
  msgCode: String,
  msg: String,
  allowedActions: AllowedActions,
  helpText: Option[String],
  prompt: String,
  stepMode: StepMode,
  properties: Seq[JobPropertyDetails],
  canComment: Option[Boolean],
  commentRequired: Option[Boolean]
) extends StepInfoRequiredMessage {

  /**
   * copy keeps msg and all other fields unchanged.
   */
  override def withHelpText(newHelpText: Option[String]): StepInfoRequiredMessage = copy(helpText = newHelpText)
}
