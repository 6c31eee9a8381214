/*
 * Plain workflow error; with message null and a cause given, the text becomes cause.toString.
 */
package esri.workflow.exceptions

class JobExecutionException(message: String = null, cause: Throwable = null)
  extends WorkflowException(Helper.defaultMessage(message, cause), cause)

object JobExecutionException {
  def apply(message: String = null, cause: Throwable = null) = new JobExecutionException(message, cause)
}
