package esri.workflow.actors

/**
  * Parent trait for all messages that contain user input in response
  * to a [[StepInfoRequiredMessage]].
  */
trait StepResponseMessage {
  /**
   * Together with stepId, this names the step whose request this input answers.
   */
  val jobId: String
  val stepId: String
}
