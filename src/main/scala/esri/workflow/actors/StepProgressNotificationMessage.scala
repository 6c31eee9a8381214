package esri.workflow.actors

import java.util.{Locale, ResourceBundle}

import esri.workflow.models.steps._
import esri.workflow.models.steps.AllowedAction.AllowedActions
import play.api.libs.functional.syntax._
import play.api.libs.json._

import scala.util.Try

/**
 * This is a companion object to the class below. Refer to that class for class info.
 *
 */
object StepProgressNotificationMessage {
  /**
   * Loaded once, on the first apply call, always for en-US whatever the caller's locale. It is
   * first read inside the Try below, so a missing bundle also falls back to the code.
   */
  private[this] lazy val bundle = {
    ResourceBundle.getBundle("esri.workflow.i18n.StepProgressMessages",new Locale("en","US"))
  }

  def apply(jobId:String,
            stepIds:Seq[String],
            msgCode:String,
            allowedActions:AllowedActions=AllowedAction.ValueSet()):StepProgressNotificationMessage = {
    // Falls back to the message code itself when the bundle has no text for it
    val msg = Try { bundle.getString(msgCode) } getOrElse msgCode
    StepProgressNotificationMessage(jobId,stepIds,msgCode,msg,allowedActions)
  }

  /**
   * Must stay above format: object vals initialise in order, and the writer built below picks up
   * this value when it is created.
   */
  private[this] implicit val allowedActionsFormat = AllowedAction.format

  val format:Writes[StepProgressNotificationMessage] = Json.writes[StepProgressNotificationMessage]
}

/**
 * Progress notification for one or more steps of a workflow job.
 *
 * @param jobId The workflow job id.
 * @param stepIds The step id along with any parent ids that identify the step uniquely within the workflow.
 * @param msgCode The step progress message code such as indexing, downloading, etc.
 * @param msg The message text associated with the step progress code such as "Indexing data",
 *            "Downloading attachments", etc.
 * @param allowedActions A set of AllowedAction enumeration values indicating which if any actions are
 *                       allowed to be performed on this step by users viewing job progress.
 */
case class StepProgressNotificationMessage(jobId:String,
                                           stepIds:Seq[String],
                                           msgCode:String,
                                           msg:String,
                                           allowedActions:AllowedActions) extends JobNotification
