/*
 * Carries a step's request for user input: job and step ids, a message code with its resolved
 * text, allowed actions, help text and visible parameters. The companion resolves the text from an
 * en-US resource bundle and provides Play JSON serialization.
 */
package esri.workflow.actors

import java.util.{Locale, ResourceBundle}

import esri.workflow.models.steps.AllowedAction.AllowedActions
import esri.workflow.models.steps.AllowedAction
import play.api.libs.json.{Format, Json}

import scala.util.Try

case class ExecuteGPStepInfoRequiredNotificationMessage(jobId: String,
                                                        stepId: String,
                                                        msgCode: String,
                                                        msg: String,
                                                        allowedActions: AllowedActions,
                                                        helpText: Option[String],
                                                        visibleParameters: Seq[BasePropertyDetails]) extends StepInfoRequiredMessage {
  /**
   * Returns a copy with only the help text replaced; this instance is unchanged.
   */
  override def withHelpText(newHelpText: Option[String]): StepInfoRequiredMessage =
    this.copy(helpText = newHelpText)
}

object ExecuteGPStepInfoRequiredNotificationMessage {

  /**
   * Loaded on first lookup, and always en-US whatever the caller's locale.
   */
  private lazy val bundle = ResourceBundle.getBundle("esri.workflow.i18n.StepProgressMessages", new Locale("en", "US"))

  def apply(jobId: String, stepId: String, msgCode: String, allowedActions: AllowedActions = AllowedAction.ValueSet(), helpText: Option[String], visibleParameters: Seq[BasePropertyDetails]): ExecuteGPStepInfoRequiredNotificationMessage = {
    // Any lookup failure, such as a missing key, makes the code itself the message text, e.g. an
    // unknown code "X" yields msg "X".
    val msg = Try(bundle.getString(msgCode)).getOrElse(msgCode) // fall back to using msgCode as the message
    ExecuteGPStepInfoRequiredNotificationMessage(jobId, stepId, msgCode, msg, allowedActions, helpText, visibleParameters)
  }

  /**
   * Maps each constructor field to a JSON key of the same name.
   */
  implicit val format: Format[ExecuteGPStepInfoRequiredNotificationMessage] = Json.format[ExecuteGPStepInfoRequiredNotificationMessage]
}
