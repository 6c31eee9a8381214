/*
 * Two-entry enumeration, CreationDate and SpecificDate, which enumeratum lets Play JSON read and
 * write by entry name.
 */
package esri.workflow.models.rest

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}

sealed trait JobStartDateType extends EnumEntry
object JobStartDateType extends Enum[JobStartDateType] with PlayJsonEnum[JobStartDateType] {
  val values = findValues
  case object CreationDate   extends JobStartDateType
  case object SpecificDate  extends JobStartDateType

}
