/*
 * Record type setting for the survey step. Latest is its only value, and it is serialized to JSON
 * by name.
 */
package esri.workflow.models.steps

import enumeratum._

import scala.collection.immutable

sealed trait SurveyRecordType extends EnumEntry

object SurveyRecordType extends Enum[SurveyRecordType] with PlayJsonEnum[SurveyRecordType] {
  val values: immutable.IndexedSeq[SurveyRecordType] = findValues

  case object Latest extends SurveyRecordType
}
