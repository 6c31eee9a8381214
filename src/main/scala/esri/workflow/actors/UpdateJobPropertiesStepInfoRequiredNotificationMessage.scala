package esri.workflow.actors

import java.util.{Locale, ResourceBundle}

import esri.workflow.models.steps.AllowedAction
import esri.workflow.models.steps.AllowedAction.AllowedActions
import play.api.libs.json.{Format, Json}

import scala.util.Try

/**
  *
  * @param jobId The ID for the job the step is part of.
  * @param stepId The ID for the step.
  * @param msgCode The message code
  * @param msg The message, in en-US.
  * @param allowedActions Allowed actions.
  * @param helpText Help text for the step, in markdown format.
  * @param properties The properties the user needs to update.
  */
case class UpdateJobPropertiesStepInfoRequiredNotificationMessage(jobId:String,stepId:String,jobTemplateId:String,msgCode:String,msg:String,
                                                                  allowedActions:AllowedActions,helpText:Option[String],prompt:String,properties: Seq[JobPropertyDetails],
                                                                  canComment:Option[Boolean], commentRequired:Option[Boolean]  ) extends StepInfoRequiredMessage {
  /**
    * create a copy w/the help text replaced w/the passed in value.
    *
    * @param newHelpText the new help text
    * @return a copy with the help text replaced.
    */
  override def withHelpText(newHelpText: Option[String]): StepInfoRequiredMessage = copy(helpText = newHelpText)
}

object UpdateJobPropertiesStepInfoRequiredNotificationMessage  {
  /**
    *
    * @param jobId The ID for the job the step belongs to.
    * @param stepId The ID for the step requesting user input.
    * @param msgCode The message code.  This will be resolved in the resource bundle
    * @param allowedActions Possible actions the user can take in response to this message. Defaults to an empty set.
    * @param helpText The help text, in markdown format.
    * @param properties The properties to be updated.
    * @return Instance of [[UpdateJobPropertiesStepInfoRequiredNotificationMessage]]
    */
  def apply(jobId:String,stepId:String,jobTemplateId:String,msgCode:String,allowedActions:AllowedActions = AllowedAction.ValueSet(),
            helpText:Option[String],prompt:String,properties: Seq[JobPropertyDetails],canComment:Option[Boolean],commentRequired:Option[Boolean]) = {
    // A missing key, a null code or a bundle that fails to load all throw inside this Try, so msg
    // falls back to the raw msgCode instead of failing the call.
    val msg = Try {
      //todo parameterize locale
      bundle.getString(msgCode)
    }
      .getOrElse(msgCode)
    // Uses new because this overload computes msg itself and would otherwise clash with the
    // generated eleven-argument apply.
    new UpdateJobPropertiesStepInfoRequiredNotificationMessage(jobId,stepId,jobTemplateId,msgCode,msg,allowedActions,helpText,prompt,properties,canComment,commentRequired)
  }

  /**
   * The derived format maps all eleven fields, so reading JSON keeps msg as stored and never looks
   * up msgCode again.
   */
  implicit val format:Format[UpdateJobPropertiesStepInfoRequiredNotificationMessage] = Json.format[UpdateJobPropertiesStepInfoRequiredNotificationMessage]

  /**
   * Lazy, so the bundle loads on first use; if loading throws, the Try above catches it and the
   * next call tries again.
   */
  private lazy val bundle = {
    //todo parameterize locale
    ResourceBundle.getBundle("esri.workflow.i18n.StepProgressMessages", new Locale("en","US"))
  }
}
