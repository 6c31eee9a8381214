package esri.workflow.actors

import play.api.libs.json.{Format, Json}

//*******************************************************
// Step messages (Client Bidirectional)
//*******************************************************

/** A response message to a StepMessageNotificationMessage.
  *
  * @param jobId the id of the job that implements the workflow
  * @param stepId the id of the step whose execution generated the message
  */
case class BaseStepResponseMessage(jobId: String, stepId: String) extends StepResponseMessage

object BaseStepResponseMessage {
  /**
   * Both fields are required strings, so JSON missing jobId or stepId fails to read instead of
   * defaulting.
   */
  implicit val format: Format[BaseStepResponseMessage] = Json.format[BaseStepResponseMessage]
}
