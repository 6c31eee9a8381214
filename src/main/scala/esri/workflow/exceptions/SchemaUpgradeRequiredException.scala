package esri.workflow.exceptions

/**
  * The underlying schema storing configurations or jobs does not match the version of the runtime.
  */
class SchemaUpgradeRequiredException(message:String)
  extends WorkflowException(message)

object SchemaUpgradeRequiredException {
  def apply(message:String) = new SchemaUpgradeRequiredException(message)
}
