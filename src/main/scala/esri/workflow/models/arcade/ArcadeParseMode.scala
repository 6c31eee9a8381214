/*
 * Closed set of parse modes for an expression, read from JSON by entry name.
 */
package esri.workflow.models.arcade

import enumeratum._

import scala.collection.immutable

sealed trait ArcadeParseMode extends EnumEntry

object ArcadeParseMode extends Enum[ArcadeParseMode] with PlayJsonEnum[ArcadeParseMode] {
  /**
   * Holds the three modes declared below.
   */
  val values: immutable.IndexedSeq[ArcadeParseMode] = findValues

  case object Standard extends ArcadeParseMode
  case object URL extends ArcadeParseMode
  case object Query extends ArcadeParseMode
}
