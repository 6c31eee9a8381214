/*
 * Lists the three hold kinds. findValues gathers the case objects, and PlayJsonEnum serialises
 * each one by its name.
 */
package esri.workflow.models.rest

import enumeratum._

sealed trait HoldType extends EnumEntry

object HoldType extends Enum[HoldType] with PlayJsonEnum[HoldType] {
  val values: scala.collection.immutable.IndexedSeq[HoldType] = findValues

  case object Manual extends HoldType
  case object Scheduled extends HoldType
  case object Dependency extends HoldType
}
