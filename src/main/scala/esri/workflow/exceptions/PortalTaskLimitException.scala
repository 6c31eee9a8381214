/*
 * Passes its raw message to PortalException, which supplies the cause.toString default when null.
 */
package esri.workflow.exceptions

class PortalTaskLimitException(message: String = null, cause: Throwable = null)
  extends PortalException(message, cause)

object PortalTaskLimitException {
  def apply(message: String = null, cause: Throwable = null) = new PortalTaskLimitException(message, cause)
}
