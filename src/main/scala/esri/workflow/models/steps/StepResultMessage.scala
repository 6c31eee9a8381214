/*
 * Wraps a step's error or finished outcome for delivery between actor passes.
 */
package esri.workflow.models.steps

case class StepResultMessage(msg: Either[StepErrorMessage, StepFinishedMessage])
