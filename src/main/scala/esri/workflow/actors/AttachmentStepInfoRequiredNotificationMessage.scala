/*
 * Builds a notification asking for attachments on a workflow step, carrying upload rules, allowed
 * actions and the step's existing attachments, and converts it to and from JSON. The companion's
 * fourteen-argument apply looks up msgCode in an en-US resource bundle to fill msg, then hands
 * every field to the case class constructor. The bundle is loaded lazily, on first lookup.
 */
package esri.workflow.actors

import java.util.{Locale, ResourceBundle}

import esri.workflow.models.steps.{AttachmentLinkType, AllowedAction}
import play.api.libs.json._

import scala.util.Try

object AttachmentStepInfoRequiredNotificationMessage {

  /**
   * Callers supply only the code; msg is derived here. Because the lazy bundle is first touched
   * inside the Try, a failure to load the bundle itself also leaves msg equal to msgCode.
   */
  def apply(jobId: String,
            stepId: String,
            msgCode: String,
            allowedActions: AllowedAction.AllowedActions,
            helpText: Option[String],
            userPrompt: String,
            folder: String,
            acceptEmbedded: Boolean,
            acceptLinked: Boolean,
            acceptedFileTypes: String,
            acceptedLinkType: Option[AttachmentLinkType],
            viewExisting: Boolean,
            editExisting: Boolean,
            attachments: Seq[AttachmentDetails]): AttachmentStepInfoRequiredNotificationMessage = {

    // Falls back to the message code when the bundle has no entry for it
    val msg = Try(bundle.getString(msgCode)).getOrElse(msgCode)

    // This is the compiler-generated fifteen-argument apply, chosen by arity, so there is no
    // recursion into the method above.
    AttachmentStepInfoRequiredNotificationMessage(jobId, stepId, msgCode, msg, allowedActions, helpText, userPrompt, folder,
      acceptEmbedded, acceptLinked, acceptedFileTypes, acceptedLinkType, viewExisting, editExisting,attachments)
  }


  /**
   * JSON keys follow the parameter names; helpText and acceptedLinkType are omitted when None and
   * read back as None when absent.
   */
  implicit val format: Format[AttachmentStepInfoRequiredNotificationMessage] = Json.format[AttachmentStepInfoRequiredNotificationMessage]

  /**
   * The locale is fixed, so msg is resolved the same way for every recipient.
   */
  private lazy val bundle: ResourceBundle = ResourceBundle.getBundle("esri.workflow.i18n.StepProgressMessages", new Locale("en", "US"))
}

case class AttachmentStepInfoRequiredNotificationMessage(jobId: String,
                                                          stepId: String,
                                                          msgCode: String,
                                                          msg: String,
                                                          allowedActions: AllowedAction.AllowedActions,
                                                          helpText: Option[String],
                                                          userPrompt: String,
                                                          folder: String,
                                                          acceptEmbedded: Boolean,
                                                          acceptLinked: Boolean,
                                                          acceptedFileTypes: String,
                                                          acceptedLinkType: Option[AttachmentLinkType],
                                                          viewExisting: Boolean,
                                                          editExisting: Boolean,
                                                          attachments: Seq[AttachmentDetails]) extends StepInfoRequiredMessage {
  /**
   * Only helpText changes in the copy; msg, msgCode and the instance it was called on stay as they
   * were.
   */
  override def withHelpText(newHelpText: Option[String]): StepInfoRequiredMessage = copy(helpText = newHelpText)
}
