/*
 * Defines the three edit kinds as an enumeratum enum that Play JSON reads and writes by entry
 * name.
 */
package esri.workflow.utils

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}

sealed trait EditType extends EnumEntry

object EditType extends Enum[EditType] with PlayJsonEnum[EditType] {
  case object Add extends EditType
  case object Delete extends EditType
  case object Update extends EditType
  
  /**
   * The findValues macro collects every case object above, so new entries join automatically.
   */
  val values = findValues
}
