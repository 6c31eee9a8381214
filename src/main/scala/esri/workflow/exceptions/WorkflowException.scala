/*
 * Runtime exception that carries its message and type as a JSON-ready error DTO.
 */
package esri.workflow.exceptions

import esri.workflow.exceptions.Helper.defaultMessage

class WorkflowException(msg: String = null, cause: Throwable = null)
  extends RuntimeException(
    defaultMessage(msg, cause), cause) {
  /**
   * getClass returns the runtime class, so subclasses report their own name.
   */
  val dto = WorkflowExceptionDTO(
    ErrorDTO(
      getMessage,
      getClass.getSimpleName
    )
  )
}
