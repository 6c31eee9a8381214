package esri.workflow.models.rest

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json._

/**
 * Integer implementation of [[esri.workflow.models.rest.ExtendedPropertyDefinitionDomain]].
 * Represents an extended property definition with a Integer data type and an coded value or range domain
 * @param propertyName The name of the extended property.
 * @param propertyAlias The alias of the extended property.
 * @param propertyOrder The order of the property in the extended property set.
 * @param dataType The data type of the property.
 * @param defaultValue The default value of an extended property.
 * @param required Determines if the property is required.
 * @param editable Determines if the property is editable.
 * @param visible Determines if the property is visible.
 * @param domain An optional domain for the property.
 */
final case class IntegerExtendedPropertyDefinition(
  propertyName: String,
  propertyAlias: String,
  propertyOrder: Int,
  dataType: DataType,
  defaultValue: Option[Int],
  required: Boolean,
  editable: Boolean,
  visible: Boolean,
  domain: Option[ExtendedPropertyDomain] = None) extends ExtendedPropertyDefinitionDomain[Int] {

  private lazy val logger = play.api.Logger(getClass)

}

/**
 * Companion object for [[esri.workflow.models.rest.IntegerExtendedPropertyDefinition]] container class.
 * Contains formatters.
 */
object IntegerExtendedPropertyDefinition {

  /**
   * JSON keys are taken from the constructor parameter names, so renaming a field changes the wire
   * format. Deriving this needs implicit formats for DataType and ExtendedPropertyDomain in scope.
   * A missing or null defaultValue or domain reads as None.
   */
  implicit val format: Format[IntegerExtendedPropertyDefinition] = Jsonx.formatCaseClass[IntegerExtendedPropertyDefinition]

}
