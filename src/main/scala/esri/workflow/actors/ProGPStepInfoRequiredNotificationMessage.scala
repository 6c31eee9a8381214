/*
 * Builds the notification that a Pro geoprocessing step needs user input, resolving the display
 * text from a message code through a resource bundle before constructing the case class. The case
 * class serializes to and from JSON through the companion's format, and can be rebuilt with new
 * help text.
 */
package esri.workflow.actors

import java.util.{Locale, ResourceBundle}

import esri.workflow.models.rest.NameValuePair
import esri.workflow.models.steps.{ProToolboxType, AllowedAction}
import play.api.libs.json.{Format, Json}

import scala.util.Try

object ProGPStepInfoRequiredNotificationMessage {
  /**
   * Lazy, so the bundle loads on first use; the locale is fixed to en-US whatever the caller's
   * locale.
   */
  private lazy val bundle: ResourceBundle = ResourceBundle.getBundle("esri.workflow.i18n.StepProgressMessages", new Locale("en", "US"))

  /**
   * The prompt argument becomes the userPrompt field, and msg is derived rather than passed.
   */
  def apply(jobId: String, stepId: String, msgCode: String, allowedActions: AllowedAction.AllowedActions = AllowedAction.ValueSet(), helpText: Option[String], prompt: Option[String], toolboxType:ProToolboxType, toolbox: String, toolName: String, visible: Boolean, isGPLogAttached: Boolean, gpLogAttachmentFolder: Option[String], parameters: Seq[NameValuePair]): ProGPStepInfoRequiredNotificationMessage = {
    // Falls back to the message code when the bundle has no text for it
    val msg = Try(bundle.getString(msgCode)).getOrElse(msgCode)
    ProGPStepInfoRequiredNotificationMessage(jobId, stepId, msgCode, msg, allowedActions, helpText, prompt, toolboxType, toolbox, toolName, visible, isGPLogAttached, gpLogAttachmentFolder, parameters)
  }

  /**
   * JSON keys follow the case-class fields, so the resolved msg and userPrompt are written.
   */
  implicit val format: Format[ProGPStepInfoRequiredNotificationMessage] = Json.format[ProGPStepInfoRequiredNotificationMessage]
}

case class ProGPStepInfoRequiredNotificationMessage(jobId: String, stepId: String, msgCode: String, msg: String, allowedActions: AllowedAction.AllowedActions, helpText: Option[String], userPrompt: Option[String], toolboxType: ProToolboxType, toolbox: String, toolName: String, visible: Boolean, isGPLogAttached: Boolean, gpLogAttachmentFolder: Option[String], parameters: Seq[NameValuePair]) extends StepInfoRequiredMessage {
  /**
   * Only helpText changes; every other field is carried over by copy.
   */
  override def withHelpText(newHelpText: Option[String]): StepInfoRequiredMessage = copy(helpText = newHelpText)
}
