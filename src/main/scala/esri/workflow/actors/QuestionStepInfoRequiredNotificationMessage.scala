/*
 * Builds the notification for a question step that needs input from the user. The companion's
 * apply turns the message code into text from an en-US resource bundle and then builds the case
 * class. The JSON format reads and writes each field, and withHelpText swaps only the help text.
 */
package esri.workflow.actors

import java.util.{Locale, ResourceBundle}

import esri.workflow.models.steps.AllowedAction
import esri.workflow.models.steps.AllowedAction.AllowedActions
import play.api.libs.json.{Format, Json}

import scala.util.Try

object QuestionStepInfoRequiredNotificationMessage {
  /**
   * Loaded on first use and always for en-US, whatever the caller's locale.
   */
  private lazy val bundle = ResourceBundle.getBundle("esri.workflow.i18n.StepProgressMessages", new Locale("en", "US"))

  /**
   * The later parameters have no defaults, so callers must use named arguments to skip
   * allowedActions, which defaults to an empty set.
   */
  def apply(jobId: String,
            stepId: String,
            msgCode: String,
            allowedActions: AllowedActions = AllowedAction.ValueSet(),
            helpText:Option[String],
            question:String,
            questionResponses:Seq[QuestionMessageResponse],
            canComment:Option[Boolean],
            commentRequired:Option[Boolean]): QuestionStepInfoRequiredNotificationMessage = {
    // Falls back to the code itself when no localized message is found
    val msg = Try(bundle.getString(msgCode)).getOrElse(msgCode)
    new QuestionStepInfoRequiredNotificationMessage(jobId, stepId, msgCode, msg, allowedActions, helpText, question, questionResponses, canComment,commentRequired)
  }

  /**
   * Reading JSON goes straight to the case class and skips apply, so msg is kept as received and
   * is not looked up.
   */
  implicit val format: Format[QuestionStepInfoRequiredNotificationMessage] = Json.format[QuestionStepInfoRequiredNotificationMessage]
}

case class QuestionStepInfoRequiredNotificationMessage(jobId: String,
                                         stepId: String,
                                         msgCode: String,
                                         msg: String,
                                         allowedActions: AllowedActions,
                                         helpText:Option[String],
                                         question:String,
                                         questionResponses:Seq[QuestionMessageResponse],
                                         canComment:Option[Boolean],
                                         commentRequired:Option[Boolean]
                                        ) extends StepInfoRequiredMessage {
  /**
   * The copy keeps msg and every other field unchanged.
   */
  override def withHelpText(newHelpText:Option[String]): StepInfoRequiredMessage = this.copy(helpText = newHelpText)
}
