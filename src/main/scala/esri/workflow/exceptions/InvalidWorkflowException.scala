/*
 * Plain workflow error; apply and the constructor both default message and cause to null.
 */
package esri.workflow.exceptions

class InvalidWorkflowException(message:String = null, cause:Throwable = null)
  extends WorkflowException(
    Helper.defaultMessage(message, cause),
    cause
)

object InvalidWorkflowException {
  def apply(message:String = null, cause:Throwable = null) = new InvalidWorkflowException(message, cause)
}
