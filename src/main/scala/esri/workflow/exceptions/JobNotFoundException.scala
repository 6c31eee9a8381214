package esri.workflow.exceptions

/**
  * A job instance is not available in the workflow data store
  */
class JobNotFoundException(message:String)
  extends WorkflowException(message)
  with MissingItemException

/**
 * The constructor has no default, but apply defaults the message to null. There is no cause and no
 * cause-based default.
 */
object JobNotFoundException {
  def apply(message:String = null) = new JobNotFoundException(message)
}
