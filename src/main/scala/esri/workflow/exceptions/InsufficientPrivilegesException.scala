/*
 * Workflow error tagged as a BadRequestException; a null message becomes cause.toString, or stays
 * null when cause is null too.
 */
package esri.workflow.exceptions

class InsufficientPrivilegesException(message: String = null, cause: Throwable = null)
  extends WorkflowException(Helper.defaultMessage(message, cause), cause)
  with BadRequestException

object InsufficientPrivilegesException {
  def apply(message: String = null, cause: Throwable = null) = new InsufficientPrivilegesException(message, cause)
}
