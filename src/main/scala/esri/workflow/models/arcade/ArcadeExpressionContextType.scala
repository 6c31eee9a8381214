/*
 * Closed set of context kinds, matched by entry name in JSON to pick how the context is built.
 */
package esri.workflow.models.arcade

import enumeratum._

import scala.collection.immutable

sealed trait ArcadeExpressionContextType extends EnumEntry

object ArcadeExpressionContextType extends Enum[ArcadeExpressionContextType] with PlayJsonEnum[ArcadeExpressionContextType] {
  /**
   * Collects the case objects below, in declaration order.
   */
  val values: immutable.IndexedSeq[ArcadeExpressionContextType] = findValues

  case object BaseContext extends ArcadeExpressionContextType
  case object JobContext extends ArcadeExpressionContextType
}
