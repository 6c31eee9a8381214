package esri.workflow.models

import enumeratum._

import scala.collection.immutable

//------------------------------------------------------------------------------
//
//  ENUMS: StepAction
//
//------------------------------------------------------------------------------

/**
  * StepAction enum defining when a Job progress update occurs.
  */
sealed trait StepAction extends EnumEntry
object StepAction extends Enum[StepAction] with PlayJsonEnum[StepAction] {
  /**
   * findValues gathers the case objects declared below, in the order they are declared.
   * PlayJsonEnum writes each value by its object name, so renaming a case object changes the
   * stored JSON.
   */
  val values: immutable.IndexedSeq[StepAction] = findValues

  // StepAction is one of:
  case object Activated extends StepAction
  case object Started extends StepAction
  case object WaitingForInfo extends StepAction
  case object Running extends StepAction
  case object Stopped extends StepAction
  case object Completed extends StepAction
  case object Deactivated extends StepAction
  case object Stopping extends StepAction
  case object Held extends StepAction
  case object Refresh extends StepAction

  /**
    * The sequence of StepActions representing the statuses that show the
    * job is still in-progress or active in some way. I.e. the job has not
    * completed.
    */
  val AllActive: Seq[StepAction] = {
    // Activated, Stopped, Held and Refresh are in neither AllActive nor AllDone.
    Seq(StepAction.Started, StepAction.Running, StepAction.Stopping, StepAction.WaitingForInfo)
  }

  /**
   * Only these two actions count as finished.
   */
  val AllDone: Seq[StepAction] = {
    Seq(StepAction.Completed, StepAction.Deactivated)
  }
}
