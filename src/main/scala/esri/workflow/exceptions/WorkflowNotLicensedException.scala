/*
 * Access error, so catching PortalException also catches it; a null message defaults from cause.
 */
package esri.workflow.exceptions

class WorkflowNotLicensedException(message: String = null, cause: Throwable = null)
  extends WorkflowAccessException(Helper.defaultMessage(message, cause), cause)

object WorkflowNotLicensedException {
  def apply(message: String = null, cause: Throwable = null) = new WorkflowNotLicensedException(message, cause)
}
