package esri.workflow.exceptions

/**
  * Represents an invalid DateTimeSchedule input.
  *
  * @param msg the reason why the input schedule is invalid.
  */
class InvalidScheduleException(msg: String)
	extends RuntimeException(msg)

/**
 * This extends RuntimeException directly, so it is not a WorkflowException.
 */
object InvalidScheduleException {
	def apply(msg: String) = new InvalidScheduleException(msg)
}
