package esri.workflow.exceptions

private object Helper {

  /**
   * Applies a default message using the cause, if possible.
   *
   * @return the original message if present, otherwise, a constructed default message (or null)
   */
  def defaultMessage(message:String, cause:Throwable) = message match {
    // A type pattern never matches null, so a null message falls through to the cause check.
    case s:String => s
    case _ => cause match {
      // Example: a null message with cause IllegalStateException("boom") gives
      // "java.lang.IllegalStateException: boom".
      case c:Throwable => c.toString
      // With neither a message nor a cause, the message stays null.
      case _ => null
    }
  }
}
