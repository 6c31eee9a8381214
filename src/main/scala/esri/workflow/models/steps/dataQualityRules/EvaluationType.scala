/*
 * Lists the kinds of rules an evaluation can run, each read from and written to JSON under a lower
 * camel case name.
 */
package esri.workflow.models.steps.dataQualityRules

import enumeratum.{EnumEntry, _}

import scala.collection.immutable._

sealed trait EvaluationType extends EnumEntry
object EvaluationType extends Enum[EvaluationType] with PlayJsonEnum[EvaluationType]{
  /**
   * LowerCamelcase sets the JSON name, so ValidationRules is written and read as validationRules.
   */
  case object ValidationRules extends EvaluationType with EnumEntry.LowerCamelcase
  case object CalculationRules extends EvaluationType with EnumEntry.LowerCamelcase
  case object TopologyRules extends EvaluationType with EnumEntry.LowerCamelcase
  val values: IndexedSeq[EvaluationType] = findValues
}
