/*
 * Workflow error tagged as a BadRequestException; a null message falls back to cause.toString,
 * else remains null.
 */
package esri.workflow.exceptions

class InvalidArgumentException(message: String = null, cause: Throwable = null)
  extends WorkflowException(Helper.defaultMessage(message, cause), cause)
  with BadRequestException

object InvalidArgumentException {
  def apply(message: String = null, cause: Throwable = null) = new InvalidArgumentException(message, cause)
}
