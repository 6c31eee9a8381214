/*
 * Closed set of shared item kinds, written to JSON by entry name.
 */
package esri.workflow.models.da

import enumeratum.PlayJsonEnum

sealed trait ItemType extends enumeratum.EnumEntry

object ItemType extends enumeratum.Enum[ItemType] with PlayJsonEnum[ItemType] {
  /**
   * findValues collects every case object below, so adding a kind needs only a new case object.
   */
  val values = findValues

  case object JobTemplate extends ItemType
  case object SharedSearch extends ItemType
}
