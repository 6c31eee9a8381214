/*
 * Models a boolean-typed extended property definition and, through its companion, the Play JSON
 * format used to read and write it.
 */
package esri.workflow.models.rest

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.Logger
import play.api.libs.json.Format

/**
 * The type parameter Boolean matches the type of defaultValue.
 */
final case class BooleanExtendedPropertyDefinition(
  propertyName: String,
  propertyAlias: String,
  propertyOrder: Int,
  dataType: DataType,
  defaultValue: Option[Boolean],
  required: Boolean,
  editable: Boolean,
  visible: Boolean) extends ExtendedPropertyDefinition[Boolean] {

  lazy private val logger: Logger = Logger(this.getClass)
}

object BooleanExtendedPropertyDefinition {
  /**
   * Jsonx derives this format from the constructor fields at compile time, so renaming a field
   * changes its JSON key.
   */
  implicit val format: Format[BooleanExtendedPropertyDefinition] = Jsonx.formatCaseClass[BooleanExtendedPropertyDefinition]
}
