/*
 * Bad-request error extending RuntimeException directly, with no cause, carrying JSON details.
 */
package esri.workflow.exceptions

class WorkflowJsonException(message: String = null, val details: JsonDetailsType)
  extends RuntimeException(message, null)
  with BadRequestException
{
  /**
   * The Data Transfer Object for an exception
   */
  val dto:WorkflowJsonExceptionDTO = WorkflowJsonExceptionDTO(
    DetailedErrorDTO(message, this.getClass.getSimpleName, details)
  )
}

object WorkflowJsonException {
  def apply(message: String = null, details: JsonDetailsType) = new WorkflowJsonException(message, details)
}
