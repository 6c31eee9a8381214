/*
 * Defines a covariant contract for typed property definitions and a JSON codec for it. The codec
 * picks one of six concrete formats: when reading, from the "dataType" string tag; when writing,
 * from the value's runtime class.
 */
package esri.workflow.models.rest

import esri.workflow.exceptions.InvalidDiagramException
import play.api.libs.json._

/**
 * Covariance in A lets each concrete definition be passed where ExtendedPropertyDefinition[Any] is
 * expected, which both codecs below rely on.
 */
trait ExtendedPropertyDefinition[+A] {

  val propertyName: String

  val propertyAlias: String

  val propertyOrder: Int

  val dataType: DataType

  val defaultValue: Option[A]

  val required: Boolean

  val editable: Boolean

  val visible: Boolean

}

object ExtendedPropertyDefinition {

  // Picks the concrete definition format from the "dataType" field
  implicit def reads: Reads[ExtendedPropertyDefinition[Any]] = Reads[ExtendedPropertyDefinition[Any]] { (value: JsValue) =>
    // as[String] throws if "dataType" is missing or not a string, instead of returning a JsError.
    val dataType = (value \ "dataType").as[String]
    dataType match {
      case "Double" => DoubleExtendedPropertyDefinition.format.reads(value)
      case "Integer" => IntegerExtendedPropertyDefinition.format.reads(value)
      case "Boolean" => BooleanExtendedPropertyDefinition.format.reads(value)
      case "DateTime" => DateExtendedPropertyDefinition.format.reads(value)
      case "String" => StringExtendedPropertyDefinition.format.reads(value)
      // The tag "Unknown" is read with the external definition format.
      case "Unknown" => ExternalExtendedPropertyDefinition.format.reads(value)
      // An unlisted tag such as "Float" throws InvalidDiagramException instead of producing a
      // JsError.
      case _ => throw new InvalidDiagramException(s"Unsupported data type: $dataType")
    }
  }

  /**
   * Any implementation not listed in these cases raises a MatchError at write time.
   */
  implicit def writes: Writes[ExtendedPropertyDefinition[Any]] = Writes[ExtendedPropertyDefinition[Any]] {
    case definition: DoubleExtendedPropertyDefinition =>
      DoubleExtendedPropertyDefinition.format.writes(definition)
    case definition: IntegerExtendedPropertyDefinition =>
      IntegerExtendedPropertyDefinition.format.writes(definition)
    case definition: BooleanExtendedPropertyDefinition =>
      BooleanExtendedPropertyDefinition.format.writes(definition)
    case definition: DateExtendedPropertyDefinition =>
      DateExtendedPropertyDefinition.format.writes(definition)
    case definition: StringExtendedPropertyDefinition =>
      StringExtendedPropertyDefinition.format.writes(definition)
    case definition: ExternalExtendedPropertyDefinition =>
      ExternalExtendedPropertyDefinition.format.writes(definition)
  }

}
