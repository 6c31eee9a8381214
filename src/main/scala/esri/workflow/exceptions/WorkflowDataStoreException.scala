/*
 * Workflow error tagged as a BadRequestException; a null message becomes cause.toString, else
 * stays null.
 */
package esri.workflow.exceptions

class WorkflowDataStoreException(message: String = null, cause: Throwable = null)
  extends WorkflowException(Helper.defaultMessage(message, cause), cause)
  with BadRequestException

object WorkflowDataStoreException {
  def apply(message: String = null, cause: Throwable = null) = new WorkflowDataStoreException(message, cause)
}
