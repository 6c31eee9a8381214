/*
 * Access error, so catching PortalException also catches it; null messages default to
 * cause.toString.
 */
package esri.workflow.exceptions

class InvalidTokenException(message: String = null, cause: Throwable = null)
  extends WorkflowAccessException(Helper.defaultMessage(message, cause), cause)

object InvalidTokenException {
  def apply(message: String = null, cause: Throwable = null) = new InvalidTokenException(message, cause)
}
