/*
 * Defines the closed set of four job states as an enumeratum enum, using each case object's name
 * as its entry name, with JSON support mixed in.
 */
package esri.workflow.models.portal

import enumeratum._

import scala.collection.immutable.IndexedSeq

sealed trait JobStatus extends EnumEntry

object JobStatus extends Enum[JobStatus] with PlayInsensitiveJsonEnum[JobStatus] {
  /**
   * Listed by hand rather than through findValues, so a new case object must also be added here or
   * name lookups will not find it.
   */
  val values: IndexedSeq[JobStatus] = IndexedSeq(
    Partial,
    Processing,
    Failed,
    Completed
  )
  case object Partial extends JobStatus
  case object Processing extends JobStatus
  case object Failed extends JobStatus
  case object Completed extends JobStatus
}
