package esri.workflow.actors

import java.util.{Locale, ResourceBundle}

import play.api.libs.json.{Format, Json}

import scala.util.Try

/**
 * Notifies clients of a step message that occurred during the execution of a step of a job.
 *
 * @param jobId the id of the job that implements the workflow
 * @param stepId the id of the step whose execution generated the message
 * @param msgCode a String that maps to a pre-defined message
 * @param msg a human readable String that comes from a resource bundle lookup, keyed by msgCode
 * @param proceed Whether the step should continue executing after the message has been handled
 */
case class StepMessageNotificationMessage
(jobId: String, stepId: String, msgCode: String, msg: String, proceed: Boolean) extends JobNotification {
}

object StepMessageNotificationMessage {

  // resource bundle containing error messages for this class
  private lazy val bundle = ResourceBundle.getBundle("esri.workflow.i18n.StepErrorMessages", new Locale("en", "US"))

  /** convenience for creating error messages; falls back to msgCode when the bundle has no entry */
  def apply
  (jobId: String, stepId: String, msgCode: String, proceed: Boolean = false): StepMessageNotificationMessage = {
    // The Try also catches a failure to load the bundle itself, not just a missing key, so msg
    // falls back to msgCode. A failed lazy initialisation is retried on the next call.
    val msg: String = Try(bundle.getString(msgCode)).getOrElse(msgCode)
    new StepMessageNotificationMessage(jobId, stepId, msgCode, msg, proceed)
  }

  /**
   * Reads and writes all five fields, msg included, so a decoded message keeps the text it was
   * sent with rather than looking msgCode up again.
   */
  implicit val format: Format[StepMessageNotificationMessage] = Json.format[StepMessageNotificationMessage]
}
