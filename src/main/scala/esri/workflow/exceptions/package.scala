package esri.workflow

/**
 * Declares the details type of WorkflowJsonException.
 */
package object exceptions {
  /**
   * JSON validation errors: each JSON path with its error messages.
   */
  type JsonDetailsType = Seq[(String, Seq[String])]
}
