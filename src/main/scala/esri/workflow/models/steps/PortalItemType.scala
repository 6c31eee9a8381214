/*
 * A closed set of portal item kinds, which PlayJsonEnum reads and writes as the case object's name
 * string.
 */
package esri.workflow.models.steps

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}

sealed trait PortalItemType extends EnumEntry

object PortalItemType extends Enum[PortalItemType] with PlayJsonEnum[PortalItemType]{

  /**
   * findValues gathers the case objects below, so adding a kind needs no other registration.
   */
  val values = findValues

  case object Map extends PortalItemType
  case object Layout extends PortalItemType
  case object Task extends PortalItemType
  case object WebMap extends PortalItemType
  case object FeatureServices extends PortalItemType

}
