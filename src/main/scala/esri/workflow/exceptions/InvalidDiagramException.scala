/*
 * Plain workflow error whose null message falls back to cause.toString, and stays null without a
 * cause.
 */
package esri.workflow.exceptions

class InvalidDiagramException(message: String = null, cause: Throwable = null)
  extends WorkflowException(Helper.defaultMessage(message, cause), cause)

object InvalidDiagramException {
  def apply(message: String = null, cause: Throwable = null) = new InvalidDiagramException(message, cause)
}
