/*
 * Workflow error tagged as a MissingItemException; a null message becomes cause.toString, else
 * stays null.
 */
package esri.workflow.exceptions

class MissingConfigItemException(message: String = null, cause: Throwable = null)
  extends WorkflowException(Helper.defaultMessage(message, cause), cause)
  with MissingItemException

object MissingConfigItemException {
  def apply(message: String = null, cause: Throwable = null) = new MissingConfigItemException(message, cause)
}
