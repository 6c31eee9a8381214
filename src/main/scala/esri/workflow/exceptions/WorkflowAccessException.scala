/*
 * PortalException subclass extended by InvalidTokenException and WorkflowNotLicensedException;
 * null messages default from cause.
 */
package esri.workflow.exceptions

class WorkflowAccessException(message: String = null, cause: Throwable = null)
  extends PortalException(Helper.defaultMessage(message, cause), cause)

object WorkflowAccessException {
  def apply(message: String = null, cause: Throwable = null) = new WorkflowAccessException(message, cause)
}
