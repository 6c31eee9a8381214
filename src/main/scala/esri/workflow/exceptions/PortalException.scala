/*
 * Workflow error subclassed by PortalTaskLimitException and WorkflowAccessException; null messages
 * default to cause.toString.
 */
package esri.workflow.exceptions

class PortalException(message: String = null, cause: Throwable = null)
  extends WorkflowException(Helper.defaultMessage(message, cause), cause)

object PortalException {
  def apply(message: String = null, cause: Throwable = null) = new PortalException(message, cause)
}
