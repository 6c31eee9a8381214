/*
 * Holds one stored extended property definition, whose data type and its required, editable and
 * visible flags are short codes, and turns it into a typed ExtendedPropertyDefinition. The data
 * type code picks the subclass: -1 is Unknown, 0 is Boolean, 1 is Integer, 5 is Double, 6 is
 * DateTime, and any other code is String. The companion also maps DataType values back to codes
 * and maps codes to feature service field type names. JSON is written by a hand-built writer and
 * read by a separate reader, and the two are joined into one Format.
 */
package esri.workflow.models.da

import java.time.ZonedDateTime

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import esri.workflow.da.featureLayer.{StandardHitReader, StandardIndexable}
import esri.workflow.models.rest._
import esri.workflow.utils.WorkflowCustomNaming
import play.api.libs.json._

import scala.util.Try

object DataStoreExtendedPropertyDefinition {
  /**
   * ZonedDateTime values written through this implicit become a number of epoch milliseconds, not
   * ISO text.
   */
  implicit lazy val dateWriter: Writes[ZonedDateTime] = Writes.ZonedDateTimeEpochMilliWrites
  /**
   * Keys are spelled out in snake_case here, and the domain field is never written, so output from
   * this writer carries no domain.
   */
  implicit val writer: Writes[DataStoreExtendedPropertyDefinition] = Writes((p: DataStoreExtendedPropertyDefinition) => Json.obj(
    "table_id" -> p.tableId,
    "property_name" -> p.propertyName,
    "property_alias" -> p.propertyAlias,
    "property_order" -> p.propertyOrder,
    "data_type" -> p.dataType,
    "default_value" -> p.defaultValue,
    "field_length" -> p.fieldLength,
    "required" -> p.required,
    "editable" -> p.editable,
    "visible" -> p.visible
  ))
  /**
   * Reading is built apart from the writer, so the keys it accepts come from
   * WorkflowCustomNaming.camelcase, not from the snake_case names above.
   */
  private val reader: Reads[DataStoreExtendedPropertyDefinition] = WorkflowCustomNaming.camelcase(Jsonx.formatCaseClass[DataStoreExtendedPropertyDefinition])
  implicit val format: Format[DataStoreExtendedPropertyDefinition] = Format(reader, writer)

  /**
   * Unlisted codes fall through to String, so 7, 2 or 42 all give DataType.String.
   */
  def convertToDataType(dataType: Short): DataType = dataType match {
    case -1 => DataType.Unknown
    case 0 => DataType.Boolean
    case 1 => DataType.Integer
    case 5 => DataType.Double
    case 6 => DataType.DateTime
    case _ => DataType.String
  }

  /**
   * Inverse of convertToDataType for every DataType listed, with String coded as 7, so a stored
   * code of 3 reads as String and is written back as 7.
   */
  def convertToCodedValue(dataType: DataType): Short = dataType match {
    case DataType.Double => 5
    case DataType.Integer => 1
    case DataType.Boolean => 0
    case DataType.DateTime => 6
    case DataType.String => 7
    case DataType.Unknown => -1
  }

  /**
   * Only the six codes -1, 0, 1, 5, 6 and 7 are matched; any other code, such as 3, throws a
   * MatchError. Boolean code 0 maps to the small integer field type.
   */
  def getEsriFieldType(dataType: Short): String = dataType match {
    case 5 => "esriFieldTypeDouble"
    case 1 => "esriFieldTypeInteger"
    case 0 => "esriFieldTypeSmallInteger"
    case 6 => "esriFieldTypeDate"
    case 7 => "esriFieldTypeString"
    case -1 => "esriFieldTypeUnknown"
  }

  implicit object DataStoreExtendedPropertyDefinitionHitReader extends StandardHitReader[DataStoreExtendedPropertyDefinition]

  implicit object DataStoreExtendedPropertyDefinitionIndexable extends StandardIndexable[DataStoreExtendedPropertyDefinition]
}

/**
 * The three Short flags are true when nonzero, so 0 means false and both 1 and -1 mean true.
 */
case class DataStoreExtendedPropertyDefinition(tableId: String,
                                               propertyName: String,
                                               propertyAlias: String,
                                               propertyOrder: Int,
                                               dataType: Short,
                                               defaultValue: Option[String],
                                               fieldLength: Option[Int],
                                               required: Short,
                                               editable: Short,
                                               visible: Short,
                                               domain: Option[ExtendedPropertyDomain] = None) {

  /**
   * Every parameter defaults to this record's own field, so a caller can override just a few. The
   * stored default text is parsed for the chosen type inside Try, which also catches the .get, so
   * a missing or unparsable default becomes None: "true" gives Some(true), while "yes" or None
   * gives None.
   */
  def asExtendedPropertyDefinition(propertyName: String = this.propertyName,
                                   propertyAlias: String = this.propertyAlias,
                                   propertyOrder: Int = this.propertyOrder,
                                   dataType: Short = this.dataType,
                                   defaultValue: Option[String] = this.defaultValue,
                                   fieldLength: Option[Int] = this.fieldLength,
                                   required: Short = this.required,
                                   editable: Short = this.editable,
                                   visible: Short = this.visible,
                                   domain: Option[ExtendedPropertyDomain] = this.domain): ExtendedPropertyDefinition[Any] = {
    val convertedDataType = DataStoreExtendedPropertyDefinition.convertToDataType(dataType)
    convertedDataType match {
      // The Boolean variant takes no domain, so any domain on the record is dropped here.
      case DataType.Boolean => BooleanExtendedPropertyDefinition(propertyName = propertyName,
        propertyAlias = propertyAlias,
        propertyOrder = propertyOrder,
        dataType = convertedDataType,
        defaultValue = Try(defaultValue.get.toBoolean).toOption,
        required = required != 0,
        editable = editable != 0,
        visible = visible != 0)
      // A default such as "2.5" becomes Some(2.5), while "abc" becomes None.
      case DataType.Double => DoubleExtendedPropertyDefinition(propertyName = propertyName,
        propertyAlias = propertyAlias,
        propertyOrder = propertyOrder,
        dataType = convertedDataType,
        defaultValue = Try(defaultValue.get.toDouble).toOption,
        required = required != 0,
        editable = editable != 0,
        visible = visible != 0,
        domain = domain)
      // toInt rejects decimals, so a default of "3.0" on an integer property becomes None.
      case DataType.Integer => IntegerExtendedPropertyDefinition(propertyName = propertyName,
        propertyAlias = propertyAlias,
        propertyOrder = propertyOrder,
        dataType = convertedDataType,
        defaultValue = Try(defaultValue.get.toInt).toOption,
        required = required != 0,
        editable = editable != 0,
        visible = visible != 0,
        domain = domain)
      // ZonedDateTime.parse needs ISO-8601 text that includes an offset or zone; plain date text
      // fails and leaves the default as None. The domain is dropped as for Boolean.
      case DataType.DateTime => DateExtendedPropertyDefinition(propertyName = propertyName,
        propertyAlias = propertyAlias,
        propertyOrder = propertyOrder,
        dataType = convertedDataType,
        defaultValue = Try(ZonedDateTime.parse(defaultValue.get)).toOption,
        required = required != 0,
        editable = editable != 0,
        visible = visible != 0)
      // Unknown properties always get a None default, whatever text is stored.
      case DataType.Unknown => ExternalExtendedPropertyDefinition(propertyName = propertyName,
        propertyAlias = propertyAlias,
        propertyOrder = propertyOrder,
        dataType = convertedDataType,
        defaultValue = None,
        required = required != 0,
        editable = editable != 0,
        visible = visible != 0)
      // Only String reaches this branch; the raw default text is kept as is, and a missing field
      // length becomes 0.
      case _ => StringExtendedPropertyDefinition(propertyName = propertyName,
        propertyAlias = propertyAlias,
        propertyOrder = propertyOrder,
        dataType = convertedDataType,
        defaultValue = defaultValue,
        fieldLength = fieldLength.getOrElse(0),
        required = required != 0,
        editable = editable != 0,
        visible = visible != 0,
        domain = domain)
    }
  }
}
