package esri.workflow.exceptions

/**
  * A configuration or job instance was updated or executed, but, the job was not available
  */
trait MissingItemException
