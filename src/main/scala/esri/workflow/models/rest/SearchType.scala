package esri.workflow.models.rest

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}

sealed trait SearchType extends EnumEntry

/**
 * The kind of a saved search. Entries are serialized by name.
 */
object SearchType extends Enum[SearchType] with PlayJsonEnum[SearchType] {
  val values = findValues

  case object Standard extends SearchType
  case object Chart extends SearchType
}
