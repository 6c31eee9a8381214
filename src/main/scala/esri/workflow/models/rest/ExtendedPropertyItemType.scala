package esri.workflow.models.rest

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}

sealed trait ExtendedPropertyItemType extends EnumEntry

/**
 * The kind of portal item that holds an extended property table. Entries are serialized by name.
 */
object ExtendedPropertyItemType extends Enum[ExtendedPropertyItemType] with PlayJsonEnum[ExtendedPropertyItemType] {
  val values = findValues

  case object FeatureService extends ExtendedPropertyItemType

  /**
   * A survey form item; its data is queried through the feature service item related to it.
   */
  case object SurveyForm extends ExtendedPropertyItemType
}
