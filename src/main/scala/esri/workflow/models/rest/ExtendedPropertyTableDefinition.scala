/*
 * Converts a REST definition of an extended property table into the data-store model. The case
 * class holds the table's metadata and its typed property definitions. Calling
 * asDataStoreExtendedPropertyTableDefinition first checks default values for the table's
 * properties, then maps each property to a da.DataStoreExtendedPropertyDefinition sorted by
 * propertyOrder, then wraps them in a table definition. Feature-service columns are filled only
 * when featureServiceProperties is present. The companion object supplies the Play JSON format.
 */
package esri.workflow.models.rest

import java.time.ZonedDateTime

import esri.workflow.exceptions.{InvalidArgumentException, InvalidDiagramException}
import esri.workflow.models.da
import play.api.libs.json._

/**
 * A present featureServiceProperties marks the table as external, backed by a feature service,
 * which changes both validation and conversion.
 */
case class ExtendedPropertyTableDefinition(
  tableName: String,
  tableAlias: String,
  tableOrder: Int,
  relationshipType: RelationshipType,
  featureServiceProperties: Option[FeatureServiceProperties],
  extendedPropertyDefinitions: Seq[ExtendedPropertyDefinition[Any]],
  updateExisting: Option[Boolean],
  associateToExisting: Option[Boolean],
  isAssociated: Option[Boolean]
) {

  /**
   * Checks the runtime class of the value, so a whole number stored as Int does not match
   * DataType.Double. DateTime accepts Int, Long or ZonedDateTime. Any other DataType, such as
   * Unknown, yields false.
   */
  private def isCorrectValueForType(value: Any, dataType: DataType): Boolean = {

    dataType match {
      case DataType.Boolean => value.isInstanceOf[Boolean]
      case DataType.DateTime => value.isInstanceOf[Int] || value.isInstanceOf[Long] || value.isInstanceOf[ZonedDateTime]
      case DataType.Double => value.isInstanceOf[Double]
      case DataType.Integer => value.isInstanceOf[Int]
      case DataType.String => value.isInstanceOf[String]
      case _ => false
    }
  }

  /**
   * An absent default counts as valid: None gives true, while Some("abc") with DataType.Integer
   * gives false.
   */
  private def isValidValue(value: Option[Any], dataType: DataType): Boolean = {
    value.map(isCorrectValueForType(_, dataType)).getOrElse(true)
  }

  /**
   * Each parameter except tableId defaults to this instance's field, so a caller can override just
   * one of them. Throws InvalidDiagramException for bad defaults or unknown property subtypes.
   */
  def asDataStoreExtendedPropertyTableDefinition(
    tableId: String,
    tableName: String = this.tableName,
    tableAlias: String = this.tableAlias,
    tableOrder: Int = this.tableOrder,
    relationshipType: RelationshipType = this.relationshipType,
    featureServiceProperties: Option[FeatureServiceProperties] = this.featureServiceProperties,
    extendedPropertyDefinitions: Seq[ExtendedPropertyDefinition[Any]] = this.extendedPropertyDefinitions,
    updateExisting: Option[Boolean] = this.updateExisting,
    associateToExisting: Option[Boolean] = this.associateToExisting
  ): da.DataStoreExtendedPropertyTableDefinition = {

    val isExternalTable = featureServiceProperties.isDefined

    // Only internal tables have their defaults validated; an external table skips the check
    // entirely.
    val invalidProperties = if (!isExternalTable) {
      extendedPropertyDefinitions
        .filter(x => !isValidValue(x.defaultValue, x.dataType))
    } else Seq()

    if (invalidProperties.nonEmpty) {
      // Offending definitions appear in the message through their toString, joined by commas.
      throw new InvalidDiagramException(s"Invalid extended property value(s) for: ${invalidProperties.mkString(", ")}")
    }

    // This local implicit lets ascriptions such as `prop.visible: Short` compile, mapping true to
    // 1 and false to 0.
    implicit def boolToShort(b: Boolean) = if (b) 1.toShort else 0.toShort

    val daExtProperties = if (isExternalTable) {
        // Reached only when isExternalTable is true, so the match yields the Some branch here.
        val fsUniqueId = featureServiceProperties match {
          case Some(x) => x.featureServiceUniqueId
          case None => throw new InvalidArgumentException(s"Job extended property table '$tableName' feature service uniqueId is invalid")
        }

        extendedPropertyDefinitions.map(prop => {

          // Only the feature service unique id field is marked editable
          val editable = prop.propertyName.equalsIgnoreCase(fsUniqueId)

          // External columns are stored with type Unknown, no default, no field length, required 0
          // and no domain. Only visibility is copied from the source. Editable is 1 only when the
          // property name matches the unique id, ignoring case.
          da.DataStoreExtendedPropertyDefinition(
            tableId,
            prop.propertyName,
            prop.propertyAlias,
            prop.propertyOrder,
            da.DataStoreExtendedPropertyDefinition.convertToCodedValue(DataType.Unknown),
            None,
            None,
            false: Short,
            editable: Short,
            prop.visible: Short,
            None
          )
        }).sortWith((x1, x2) => x1.propertyOrder < x2.propertyOrder)
    } else {
        // Dispatches on the concrete subtype. Integer, Double and String pass a domain, Boolean
        // and Date do not. Only String passes its default unchanged and a field length; the others
        // stringify their default.
        extendedPropertyDefinitions.map {
          case prop: BooleanExtendedPropertyDefinition => da.DataStoreExtendedPropertyDefinition(
            tableId,
            prop.propertyName,
            prop.propertyAlias,
            prop.propertyOrder,
            da.DataStoreExtendedPropertyDefinition.convertToCodedValue(prop.dataType),
            prop.defaultValue.map(_.toString),
            None,
            prop.required: Short,
            prop.editable: Short,
            prop.visible: Short
          )
          case prop: IntegerExtendedPropertyDefinition => da.DataStoreExtendedPropertyDefinition(
            tableId,
            prop.propertyName,
            prop.propertyAlias,
            prop.propertyOrder,
            da.DataStoreExtendedPropertyDefinition.convertToCodedValue(prop.dataType),
            prop.defaultValue.map(_.toString),
            None,
            prop.required: Short,
            prop.editable: Short,
            prop.visible: Short,
            prop.domain
          )
          case prop: DoubleExtendedPropertyDefinition => da.DataStoreExtendedPropertyDefinition(
            tableId,
            prop.propertyName,
            prop.propertyAlias,
            prop.propertyOrder,
            da.DataStoreExtendedPropertyDefinition.convertToCodedValue(prop.dataType),
            prop.defaultValue.map(_.toString),
            None,
            prop.required: Short,
            prop.editable: Short,
            prop.visible: Short,
            prop.domain
          )
          case prop: DateExtendedPropertyDefinition => da.DataStoreExtendedPropertyDefinition(
            tableId,
            prop.propertyName,
            prop.propertyAlias,
            prop.propertyOrder,
            da.DataStoreExtendedPropertyDefinition.convertToCodedValue(prop.dataType),
            prop.defaultValue.map(_.toString),
            None,
            prop.required: Short,
            prop.editable: Short,
            prop.visible: Short
          )
          case prop: StringExtendedPropertyDefinition => da.DataStoreExtendedPropertyDefinition(
            tableId,
            prop.propertyName,
            prop.propertyAlias,
            prop.propertyOrder,
            da.DataStoreExtendedPropertyDefinition.convertToCodedValue(prop.dataType),
            prop.defaultValue,
            Some(prop.fieldLength),
            prop.required: Short,
            prop.editable: Short,
            prop.visible: Short,
            prop.domain
          )
          // Any other subtype of ExtendedPropertyDefinition is rejected.
          case prop => throw new InvalidDiagramException(s"Invalid extended property for table $tableName: $prop")
        }.sortWith((x1, x2) => x1.propertyOrder < x2.propertyOrder)
    }

    if (isExternalTable) {
      // The get succeeds because this branch runs only when featureServiceProperties is defined.
      val fsProps = featureServiceProperties.get

      // A missing portalType is treated as Current. In that case secure is forced to 1. Otherwise
      // the service's secure flag is used, with a missing flag giving 0. A portal URL is kept only
      // for PortalType.Other.
      val portalType = fsProps.portalType.getOrElse(PortalType.Current)
      val secure = if (portalType == PortalType.Current) Some(true: Short) else Some(boolToShort(fsProps.secure.getOrElse(false)))
      val portalUrl = if (portalType == PortalType.Other) fsProps.portalUrl else None

      da.DataStoreExtendedPropertyTableDefinition(
        tableId,
        tableName,
        tableAlias,
        tableOrder,
        da.DataStoreExtendedPropertyTableDefinition.convertToCodedValue(relationshipType),
        Some(fsProps.itemId),
        fsProps.itemType,
        Some(fsProps.layerId),
        fsProps.portalType,
        portalUrl,
        Some(fsProps.featureServiceUniqueId),
        secure,
        Some(false: Short),
        daExtProperties,
        updateExisting,
        associateToExisting
      )
    } else {
      // Internal tables leave every feature-service column as None.
      da.DataStoreExtendedPropertyTableDefinition(
        tableId,
        tableName,
        tableAlias,
        tableOrder,
        da.DataStoreExtendedPropertyTableDefinition.convertToCodedValue(relationshipType),
        None,
        None,
        None,
        None,
        None,
        None,
        None,
        None,
        daExtProperties,
        updateExisting,
        associateToExisting
      )
    }
  }
}

object ExtendedPropertyTableDefinition {
  /**
   * Json.format derives both Reads and Writes from the case class fields. It needs implicit
   * formats for the nested types, such as RelationshipType and FeatureServiceProperties, in scope.
   */
  implicit val formats = Json.format[ExtendedPropertyTableDefinition]
}
