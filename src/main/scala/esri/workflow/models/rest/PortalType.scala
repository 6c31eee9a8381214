/*
 * Defines three portal kinds as a closed enumeration, which enumeratum's PlayJsonEnum reads and
 * writes as JSON strings of their names.
 */
package esri.workflow.models.rest

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}

sealed trait PortalType extends EnumEntry

object PortalType
    extends Enum[PortalType]
    with PlayJsonEnum[PortalType] {

  /**
   * findValues gathers the case objects below at compile time, in declaration order.
   */
  val values: scala.collection.immutable.IndexedSeq[PortalType] = findValues

  case object Current extends PortalType

  case object ArcGISOnline extends PortalType

  case object Other extends PortalType

}
