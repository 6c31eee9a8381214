/*
 * Defines the two data extents, AOI and EntireDataset, which Play JSON reads and writes as exactly
 * those names.
 */
package esri.workflow.models.steps.dataQualityRules

import enumeratum.{EnumEntry, _}

import scala.collection.immutable._

sealed trait DataExtent extends EnumEntry

object DataExtent extends Enum[DataExtent] with PlayJsonEnum[DataExtent]{
  case object AOI extends DataExtent
  case object EntireDataset extends DataExtent
  val values: IndexedSeq[DataExtent] = findValues
}
