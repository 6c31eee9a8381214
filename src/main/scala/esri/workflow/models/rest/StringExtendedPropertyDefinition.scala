/*
 * Defines a string-typed extended property definition as an immutable case class, with a companion
 * JSON format for it.
 */
package esri.workflow.models.rest

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.Logger
import play.api.libs.json.Format

object StringExtendedPropertyDefinition {
  /**
   * Jsonx falls back to case-class defaults for fields missing from JSON, so an absent domain
   * reads as None.
   */
  implicit val format: Format[StringExtendedPropertyDefinition] = Jsonx.formatCaseClassUseDefaults[StringExtendedPropertyDefinition]
}

/**
 * Only domain has a default, so JSON must carry every other field.
 */
final case class StringExtendedPropertyDefinition(propertyName: String,
                                                  propertyAlias: String,
                                                  propertyOrder: Int,
                                                  dataType: DataType,
                                                  defaultValue: Option[String],
                                                  fieldLength: Int,
                                                  required: Boolean,
                                                  editable: Boolean,
                                                  visible: Boolean,
                                                  domain: Option[ExtendedPropertyDomain] = None) extends ExtendedPropertyDefinitionDomain[String] {

  /**
   * Lazy, so it is built only on first access.
   */
  private lazy val logger: Logger = Logger(this.getClass)
}
