/*
 * Builds a notification that a job step needs input from the user, carrying the job and step ids,
 * the allowed actions, items to open or import, active versions and comment flags. The companion
 * apply takes a message code, looks up its English text and stores both the code and the text. The
 * JSON format then serializes the resulting case class, and withHelpText swaps only the help text.
 */
package esri.workflow.actors

import java.util.{Locale, ResourceBundle}

import esri.workflow.models.rest.ActiveVersion
import esri.workflow.models.steps.{AllowedAction, ProjectInfo, _}
import play.api.libs.json.{Format, Json}

import scala.util.Try

object ProMappingStepInfoRequiredNotificationMessage {
  /**
   * Loaded on first use and fixed to the en-US locale, so the text never depends on the server's
   * default locale.
   */
  private lazy val bundle = ResourceBundle.getBundle("esri.workflow.i18n.StepProgressMessages", new Locale("en", "US"))

  /**
   * allowedActions defaults to an empty set, so a caller that passes no actions offers none.
   */
  def apply(jobId: String,
            stepId: String,
            msgCode: String,
            allowedActions: AllowedAction.AllowedActions = AllowedAction.ValueSet(),
            helpText: Option[String],
            projectInfo: Option[ProjectInfo],
            openProItems: Seq[OpenProItem],
            importPortalItems: Seq[ImportPortalItem],
            activeVersions: Seq[ActiveVersion],
            zoomToLocation: Boolean,
            errorInspector: Boolean,
            canComment: Option[Boolean],
            commentRequired: Option[Boolean]) = {
    // A missing key throws inside the Try, as does a failure to load the bundle, and either way
    // the code itself becomes the text, so a code "x" with no entry yields msg "x".
    val msg = Try(bundle.getString(msgCode)).getOrElse(msgCode)
    new ProMappingStepInfoRequiredNotificationMessage(jobId, stepId, msgCode, msg, allowedActions, helpText, projectInfo, openProItems, importPortalItems, activeVersions, zoomToLocation, errorInspector, canComment, commentRequired)
  }

  /**
   * Writes msg as a stored field, so a message that is read back keeps its text without another
   * lookup.
   */
  implicit val format: Format[ProMappingStepInfoRequiredNotificationMessage] = Json.format[ProMappingStepInfoRequiredNotificationMessage]
}

case class ProMappingStepInfoRequiredNotificationMessage(jobId: String,
                                        stepId: String,
                                        msgCode: String,
                                        msg: String,
                                        allowedActions: AllowedAction.AllowedActions,
                                        helpText: Option[String],
                                        projectInfo: Option[ProjectInfo],
                                          openProItems: Seq[OpenProItem],
                                          importPortalItems: Seq[ImportPortalItem],
                                          activeVersions: Seq[ActiveVersion],
                                          zoomToLocation: Boolean,
                                          errorInspector: Boolean,
                                        canComment: Option[Boolean],
                                        commentRequired: Option[Boolean]
                                       ) extends StepInfoRequiredMessage {
  /**
   * copy leaves every other field as it was, including the resolved msg.
   */
  override def withHelpText(newHelpText: Option[String]): StepInfoRequiredMessage = copy(helpText = newHelpText)
}
