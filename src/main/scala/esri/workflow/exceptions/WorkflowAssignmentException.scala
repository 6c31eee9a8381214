/*
 * Plain workflow error; with message null and a cause given, the text becomes cause.toString.
 */
package esri.workflow.exceptions

class WorkflowAssignmentException(message: String = null, cause: Throwable = null)
  extends WorkflowException(Helper.defaultMessage(message, cause), cause)

object WorkflowAssignmentException {
  def apply(message: String = null, cause: Throwable = null) = new WorkflowAssignmentException(message, cause)
}
