/*
 * Builds a notification asking the user to open an application for a job step, with its text
 * looked up by message code in an en-US resource bundle. The companion's apply resolves that text
 * and passes it to the case class, which Play JSON can serialize.
 */
package esri.workflow.actors

import java.util.{Locale, ResourceBundle}

import esri.workflow.models.steps.AllowedAction.{AllowedActions, ValueSet}
import play.api.libs.json.{Format, Json}

import scala.util.Try

object OpenAppStepInfoRequiredNotificationMessage {
  /**
   * Because allowedActions has a default but the parameters after it do not, callers can only skip
   * it by naming the later arguments.
   */
  def apply(jobId: String,
            stepId: String,
            msgCode: String,
            allowedActions: AllowedActions = ValueSet(),
            helpText: Option[String],
            appUrl:String,openInNewBrowser:Boolean) = {
    // Falls back to the message code when no localized text exists
    val msg = Try(bundle.getString(msgCode)).getOrElse(msgCode)

    new OpenAppStepInfoRequiredNotificationMessage(jobId, stepId, msgCode, msg, allowedActions, helpText,appUrl,openInNewBrowser)
  }

  /**
   * Loaded on the first apply call; since it is evaluated inside the Try, a missing bundle also
   * falls back to the raw code.
   */
  private lazy val bundle = ResourceBundle.getBundle("esri.workflow.i18n.StepProgressMessages", new Locale("en", "US"))

  /**
   * The derived format writes msg as stored and reads it back without another bundle lookup.
   */
  implicit val format: Format[OpenAppStepInfoRequiredNotificationMessage] = Json.format[OpenAppStepInfoRequiredNotificationMessage]
}

case class OpenAppStepInfoRequiredNotificationMessage(jobId: String,
                                                         stepId: String,
                                                         msgCode: String,
                                                         msg: String,
                                                         allowedActions: AllowedActions,
                                                         helpText: Option[String],
                                                         appUrl:String,
                                                         openInNewBrowser:Boolean) extends StepInfoRequiredMessage {

  /**
   * copy keeps every other field, including the already-resolved msg.
   */
  override def withHelpText(newHelpText:Option[String]): StepInfoRequiredMessage = copy(helpText = newHelpText)
}
