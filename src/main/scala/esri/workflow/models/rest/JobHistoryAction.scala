/*
 * Lists every action a job history entry can record, with JSON conversion supplied through
 * enumeratum's Play JSON support.
 */
package esri.workflow.models.rest


import enumeratum.{PlayJsonEnum, EnumEntry, Enum}

/**
 * Sealed, so the case objects in this file are the only actions.
 */
sealed trait JobHistoryAction extends EnumEntry

object JobHistoryAction extends Enum[JobHistoryAction] with PlayJsonEnum[JobHistoryAction] {
  /**
   * findValues gathers the case objects below in declaration order; adding an object here adds it
   * to values and to the accepted JSON names.
   */
  val values = findValues
  case object Activated extends JobHistoryAction
  case object Deactivated extends JobHistoryAction
  case object Started extends JobHistoryAction
  case object Paused extends JobHistoryAction
  case object Finished extends JobHistoryAction
  case object Completed extends JobHistoryAction
  case object Error extends JobHistoryAction
  case object Cancelled extends JobHistoryAction
  case object Reassigned extends JobHistoryAction
  case object Upgraded extends JobHistoryAction
  case object Updated extends JobHistoryAction
  case object Created extends JobHistoryAction
  case object Deleted extends JobHistoryAction
  case object Closed extends JobHistoryAction
  case object Added extends JobHistoryAction
  case object DependencyAdded extends JobHistoryAction
  case object Held extends JobHistoryAction
  case object HoldReleased extends JobHistoryAction
  case object Reopened extends JobHistoryAction
}
