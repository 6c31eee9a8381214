/*
 * Two execution modes, read and written in JSON by their exact object names through PlayJsonEnum.
 */
package esri.workflow.models.rest.diagram

import enumeratum.{EnumEntry, PlayJsonEnum, Enum}

import scala.collection.immutable

//ExecutionType enum hierarchy
sealed trait ExecutionType extends EnumEntry
object ExecutionType extends Enum[ExecutionType] with PlayJsonEnum[ExecutionType] {
  case object esriExecutionTypeAsynchronous extends ExecutionType
  case object esriExecutionTypeSynchronous extends ExecutionType
  /**
   * findValues collects both case objects at compile time, so new cases join automatically.
   */
  val values: immutable.IndexedSeq[ExecutionType] = findValues
}
