package esri.workflow.models.rest

import enumeratum.{Enum, EnumEntry}

sealed trait SearchTypeQuery extends EnumEntry

/**
 * The searchType filter of a saved-search query: one SearchType, or All of them.
 */
object SearchTypeQuery extends Enum[SearchTypeQuery] {
  val values = findValues

  case object Standard extends SearchTypeQuery
  case object Chart extends SearchTypeQuery
  case object All extends SearchTypeQuery
}
