/*
 * Defines the two versioning choices, Default and JobVersion, which Play JSON reads and writes as
 * exactly those names.
 */
package esri.workflow.models.steps.dataQualityRules

import enumeratum.{EnumEntry, _}

import scala.collection.immutable._

sealed trait VersioningOption extends EnumEntry
object VersioningOption extends Enum[VersioningOption] with PlayJsonEnum[VersioningOption]{
  case object Default extends VersioningOption
  case object JobVersion extends VersioningOption
  val values: IndexedSeq[VersioningOption] = findValues
}
