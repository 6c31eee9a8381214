/*
 * Survey modes Create, View and Edit as enumeratum entries, with Play JSON support that reads and
 * writes each one by its entry name.
 */
package esri.workflow.models.steps

import enumeratum._

import scala.collection.immutable

sealed trait SurveyMode extends EnumEntry

object SurveyMode extends Enum[SurveyMode] with PlayJsonEnum[SurveyMode] {
  val values: immutable.IndexedSeq[SurveyMode] = findValues

  case object Create extends SurveyMode
  case object View extends SurveyMode
  case object Edit extends SurveyMode
}
