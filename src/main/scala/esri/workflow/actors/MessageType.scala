/*
 * Defines a closed set of step and job message kinds that enumeratum's Play JSON support turns to
 * and from JSON strings by their object names.
 */
package esri.workflow.actors

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}

import scala.collection.immutable.IndexedSeq

/** message types */
sealed trait MessageType extends EnumEntry
//noinspection TypeAnnotation
object MessageType extends Enum[MessageType] with PlayJsonEnum[MessageType] {
  /**
   * Each entry's JSON string is its object name, so StepFinished reads and writes as
   * "StepFinished" and renaming an object changes what is sent and accepted.
   */
  case object StepFinished extends MessageType
  case object StepStarted extends MessageType
  case object StepStopped extends MessageType
  case object StepProgress extends MessageType
  case object StepReassigned extends MessageType
  case object StepError extends MessageType
  case object StepWarningStopped extends MessageType
  case object StepStopping extends MessageType
  case object StepCancelled extends MessageType
  case object StepPaused extends MessageType
  case object StepInfoRequired extends MessageType
  case object JobUpdated extends MessageType
  case object JobState extends MessageType
  case object Created extends MessageType
  case object Error extends MessageType
  case object StepHeld extends MessageType
  case object StepHoldReleased extends MessageType
  /**
   * Lookups by name and JSON reading search only this hand-written list of all 17 objects, so a
   * new case object must also be added here or parsing its name fails.
   */
  val values: IndexedSeq[MessageType] = IndexedSeq(StepFinished, StepStarted, StepStopped, StepProgress, StepReassigned, StepError,
                          StepWarningStopped, StepStopping, StepCancelled, StepPaused, StepInfoRequired,
                          JobUpdated, JobState, Created, Error, StepHeld, StepHoldReleased)
}
