package esri.workflow.models.rest

import java.time.ZonedDateTime

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import esri.workflow.exceptions.InvalidJobException
import play.api.Logger
import play.api.libs.json._

case class JobExtendedPropertyTable(tableName: String, featureServiceProperties: Option[FeatureServiceProperties], properties: Seq[JobExtendedProperty[Any]]) {

  protected lazy val logger: Logger = Logger(getClass)

  // Helper methods

  /**
    * Try and retrieve the extended property using the propertyName.
    *
    * Performs a case-insensitive find
    *
    * @param propertyName Extended property name
    * @return the value of the matching property
    * @throws InvalidJobException if no property with that name exists
    */
  def getPropertyValue(propertyName: String): Option[Any] = {

    // When names differ only in case, the first matching entry in properties wins.
    val propOpt = properties find(_.propertyName.equalsIgnoreCase(propertyName))

    if (propOpt.isEmpty) {
      throw new InvalidJobException(s"Unable to find job extended property name: $propertyName")
    }

    // None here means the property exists but has no value, which differs from an absent name,
    // which throws.
    propOpt.get.value
  }
}

object JobExtendedPropertyTable {
  /**
   * The properties field is (de)serialized through the custom JobExtendedProperty reads and
   * writes.
   */
  implicit val formats = Json.format[JobExtendedPropertyTable]
}

/**
  * Base trait for Extended Properties
  */
sealed trait JobExtendedProperty[+A] {
  val propertyName: String
  val value: Option[A]
}

object JobExtendedProperty {
  // Custom reads & write methods for the polymorphic type
  implicit def reads: Reads[JobExtendedProperty[Any]] = Reads[JobExtendedProperty[Any]] { case js: JsValue =>

    // A missing "value" field is treated the same as a JSON null value.
    val propValue = (js \ "value").getOrElse(JsNull)
    propValue match {
      // This must stay before the plain JsNumber case: 3.0 is whole and reads as an Integer
      // property, while 2.5 reads as a Double.
      case x: JsNumber if x.value.isValidInt =>

        // Integer
        JobIntegerExtendedProperty.format.reads(js)

      case x: JsNumber =>

        // Double
        JobDoubleExtendedProperty.format.reads(js)

      case x: JsBoolean =>

        // Boolean
        JobBooleanExtendedProperty.format.reads(js)

      // No branch produces JobDateExtendedProperty, so a string value always reads as
      // JobStringExtendedProperty.
      case x: JsString =>

        // String
        JobStringExtendedProperty.format.reads(js)

      case JsNull =>

        // No value
        (js \ "propertyName").validate[String].map(JobStringExtendedProperty(_, None))

      case _ =>

        // A JSON array or object value throws here instead of returning a JsError.
        throw new InvalidJobException(s"Unsupported value for extended properties: $propValue")

    }

  }

  /**
   * JobExtendedProperty is sealed, so any new subtype needs a case here and in reads.
   */
  implicit def writes: Writes[JobExtendedProperty[Any]] = Writes[JobExtendedProperty[Any]] {

    case x: JobDoubleExtendedProperty =>
      JobDoubleExtendedProperty.format.writes(x)

    case x: JobIntegerExtendedProperty =>
      JobIntegerExtendedProperty.format.writes(x)

    case x: JobBooleanExtendedProperty =>
      JobBooleanExtendedProperty.format.writes(x)

    case x: JobDateExtendedProperty =>
      JobDateExtendedProperty.format.writes(x)

    case x: JobStringExtendedProperty =>
      JobStringExtendedProperty.format.writes(x)
  }
}

final case class JobDoubleExtendedProperty(propertyName: String, value: Option[Double]) extends JobExtendedProperty[Double]

object JobDoubleExtendedProperty {
  implicit val format: Format[JobDoubleExtendedProperty] = Jsonx.formatCaseClass[JobDoubleExtendedProperty]
}

final case class JobIntegerExtendedProperty(propertyName: String, value: Option[Int]) extends JobExtendedProperty[Int]

object JobIntegerExtendedProperty {
  implicit val format: Format[JobIntegerExtendedProperty] = Jsonx.formatCaseClass[JobIntegerExtendedProperty]
}

final case class JobBooleanExtendedProperty(propertyName: String, value: Option[Boolean]) extends JobExtendedProperty[Boolean]

object JobBooleanExtendedProperty {
  implicit val format: Format[JobBooleanExtendedProperty] = Jsonx.formatCaseClass[JobBooleanExtendedProperty]
}

final case class JobDateExtendedProperty(propertyName: String, value: Option[ZonedDateTime]) extends JobExtendedProperty[ZonedDateTime]

object JobDateExtendedProperty {
  implicit val format: Format[JobDateExtendedProperty] = Jsonx.formatCaseClass[JobDateExtendedProperty]
}

final case class JobStringExtendedProperty(propertyName: String, value: Option[String]) extends JobExtendedProperty[String]

object JobStringExtendedProperty {
  implicit val format: Format[JobStringExtendedProperty] = Jsonx.formatCaseClass[JobStringExtendedProperty]
}
