/*
 * Describes an extended property whose optional default value is a ZonedDateTime, and lets Play
 * JSON read and write it. The companion's implicit Format is derived from the case class
 * constructor, so JSON keys follow the field names.
 */
package esri.workflow.models.rest

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.Logger
import play.api.libs.json._

object DateExtendedPropertyDefinition {
  /**
   * Derivation needs an implicit Format in scope for every field type, including DataType and
   * ZonedDateTime.
   */
  implicit val format: Format[DateExtendedPropertyDefinition] = Jsonx.formatCaseClass[DateExtendedPropertyDefinition]
}

final case class DateExtendedPropertyDefinition(override val propertyName: String,
                                                override val propertyAlias: String,
                                                override val propertyOrder: Int,
                                                override val dataType: DataType,
                                                override val defaultValue: Option[java.time.ZonedDateTime],
                                                override val required: Boolean,
                                                override val editable: Boolean,
                                                override val visible: Boolean
                                               ) extends ExtendedPropertyDefinition[java.time.ZonedDateTime] {
  /**
   * Being lazy, the logger is created only on first access and is named after the runtime class.
   */
  private lazy val logger: Logger = Logger(this.getClass)
}
