/*
 * Describes an extended property whose default value is a Double, and gives it a Play JSON format
 * derived from its case-class fields so instances can be read from and written to JSON.
 */
package esri.workflow.models.rest

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.Logger
import play.api.libs.json._

object DoubleExtendedPropertyDefinition {
	/**
	 * Jsonx builds both reading and writing from the constructor fields, so renaming a field
	 * changes the matching JSON key.
	 */
	implicit val format: Format[DoubleExtendedPropertyDefinition] = Jsonx.formatCaseClass[DoubleExtendedPropertyDefinition]
}
/**
 * Code that constructs this without a domain gets None for it.
 */
final case class DoubleExtendedPropertyDefinition(
	                                                 propertyName: String,
	                                                 propertyAlias: String,
	                                                 propertyOrder: Int,
	                                                 dataType: DataType,
	                                                 defaultValue: Option[Double],
	                                                 required: Boolean,
	                                                 editable: Boolean,
	                                                 visible: Boolean,
	                                                 domain: Option[ExtendedPropertyDomain] = Option.empty
                                                 ) extends ExtendedPropertyDefinitionDomain[Double] {
	/**
	 * Being lazy, the Logger is created only on first access.
	 */
	private lazy val logger = Logger(this.getClass)
}
