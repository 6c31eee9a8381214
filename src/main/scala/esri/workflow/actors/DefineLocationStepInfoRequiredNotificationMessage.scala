/*
 * Builds the message sent when a workflow step needs the user to define a location. The
 * companion's apply resolves msgCode to display text through a resource bundle, and the
 * constructor is private, so apply or JSON reading creates the instances. The derived JSON format
 * serializes every field, including the resolved msg.
 */
package esri.workflow.actors

import esri.workflow.models.steps.{AllowedAction, GeometryType, MethodType, OpenProItem}
import esri.workflow.models.steps.AllowedAction.AllowedActions
import java.util.{ResourceBundle, Locale}
import play.api.libs.json.{Format, Json}

import scala.util.Try

object DefineLocationStepInfoRequiredNotificationMessage {
  /**
   * Lazy, so the bundle loads on first use inside the Try in apply; a missing bundle then also
   * falls back to msgCode. The lookup locale is fixed to en-US.
   */
  private lazy val bundle = ResourceBundle.getBundle("esri.workflow.i18n.StepProgressMessages", new Locale("en","US"))

  /**
   * allowedActions defaults to an empty set, but later parameters have no defaults, so callers
   * must pass those by name to omit it.
   */
  def apply(jobId:String, stepId: String, msgCode:String, allowedActions:AllowedActions = AllowedAction.ValueSet(), helpText:Option[String], locationMap:OpenProItem, geometryType: GeometryType, prompt:String, webMapUrl:Option[String], methodType: MethodType, zoomToSearchText:Option[String]) : DefineLocationStepInfoRequiredNotificationMessage = {
    // Falls back to the code itself when the bundle has no message for it
    val msg = Try{bundle.getString(msgCode)}.getOrElse(msgCode)

    new DefineLocationStepInfoRequiredNotificationMessage(jobId,stepId,msgCode,msg,allowedActions, helpText, locationMap, geometryType, prompt, webMapUrl, methodType, zoomToSearchText)
  }
  /**
   * The macro maps each constructor field to a JSON key, so renaming a field changes the wire
   * format.
   */
  implicit val format: Format[DefineLocationStepInfoRequiredNotificationMessage] = Json.format[DefineLocationStepInfoRequiredNotificationMessage]
}

case class DefineLocationStepInfoRequiredNotificationMessage private (jobId:String, stepId: String, msgCode:String, msg:String, allowedActions: AllowedActions, helpText:Option[String], locationMap:OpenProItem, geometryType: GeometryType, prompt:String, webMapUrl:Option[String], methodType: MethodType, zoomToSearchText:Option[String]) extends StepInfoRequiredMessage {
  /**
   * The copy keeps msg and every other field, replacing only the help text.
   */
  override def withHelpText(newHelpText:Option[String]): StepInfoRequiredMessage = this.copy(helpText = newHelpText)
}
