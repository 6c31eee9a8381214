/*
 * A closed set of Pro item kinds, encoded in JSON by case object name through PlayJsonEnum.
 */
package esri.workflow.models.steps

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}

sealed trait ProItemType extends EnumEntry

object ProItemType extends Enum[ProItemType] with PlayJsonEnum[ProItemType]{

  /**
   * findValues gathers every case object declared below.
   */
  val values = findValues

  case object Map extends ProItemType
  case object Layout extends ProItemType
  case object Scene extends ProItemType
  case object Task extends ProItemType
}
