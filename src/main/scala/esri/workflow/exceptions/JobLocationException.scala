package esri.workflow.exceptions

/**
  * The workflow location IDs does not match between the job instance and its workflow.
  */
class JobLocationException(message:String)
  extends WorkflowException(message)
  with MissingItemException

/**
 * Unlike most of these companions, apply gives the message no default, and no cause can be
 * attached.
 */
object JobLocationException {
  def apply(message:String) = new JobLocationException(message)
}
