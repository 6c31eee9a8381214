/*
 * Plain workflow error; with message null and a cause given, the text becomes cause.toString.
 */
package esri.workflow.exceptions

class InvalidJobException(message:String = null, cause:Throwable = null)
  extends WorkflowException(
    Helper.defaultMessage(message, cause),
    cause
)

object InvalidJobException {
  def apply(message:String = null, cause:Throwable = null) = new InvalidJobException(message, cause)
}
