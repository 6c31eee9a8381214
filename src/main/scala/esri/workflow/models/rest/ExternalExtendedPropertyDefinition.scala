/*
 * Converts ExternalExtendedPropertyDefinition to and from JSON through a hand-written Play
 * OFormat. Reading checks each of the eight fields on its own, gathers every failure into one
 * JsError, and builds the case class only when none failed. Writing emits the same keys, passed
 * through the same key encoder, and leaves out null values.
 */
package esri.workflow.models.rest

import ai.x.play.json.{Encoders, JsLookupResultExtensions, OptionValidationDispatcher}
import play.api.Logger
import play.api.libs.json._

object ExternalExtendedPropertyDefinition {
  implicit val format: Format[ExternalExtendedPropertyDefinition] = new OFormat[ExternalExtendedPropertyDefinition] {
    override def reads(json: JsValue): JsResult[ExternalExtendedPropertyDefinition] = {
      // Validates one field; the default only applies when the field is absent,
      // and a failure on a missing path reports the path lookup error.
      def field[T](name: String, default: Option[T] = None)(implicit dispatcher: OptionValidationDispatcher[T]): JsResult[T] = {
        val lookup = json \ Encoders.encoder.encode(name)
        val path = JsPath \ name
        val resolved = path.asSingleJsResult(json)
        val validated = lookup.validateAuto[T].repath(path)
        val result = lookup match {
          case JsDefined(_) => validated
          // For an absent key with a default, a failed validation becomes the default, so a
          // missing "required" reads as false and a missing "editable" as true.
          case _            => default.fold(validated)(value => validated.orElse(JsSuccess(value)))
        }
        result match {
          case success @ JsSuccess(_, _) => success
          // On failure, a path lookup error takes precedence; only when the path resolves is the
          // validation error itself returned.
          case _                         => resolved.flatMap(_ => result)
        }
      }

      val nameRes = field[String]("propertyName")
      val aliasRes = field[String]("propertyAlias")
      val orderRes = field[Int]("propertyOrder")
      val dataTypeRes = field[DataType]("dataType")
      val defaultRes = field[Option[String]]("defaultValue")
      val requiredRes = field[Boolean]("required", Some(false))
      val editableRes = field[Boolean]("editable", Some(true))
      val visibleRes = field[Boolean]("visible")

      // All field errors are collected rather than stopping at the first, so one JsError lists
      // every bad field.
      val errors = Seq(nameRes, aliasRes, orderRes, dataTypeRes, defaultRes, requiredRes, editableRes, visibleRes)
        .collect { case JsError(e) => e }
        .flatten

      // The .get calls are reached only when no field failed; an IllegalArgumentException thrown
      // while building becomes a JsError holding its stack trace text.
      if (errors.isEmpty) try {
          JsSuccess(ExternalExtendedPropertyDefinition(
            nameRes.get, aliasRes.get, orderRes.get, dataTypeRes.get, defaultRes.get, requiredRes.get,
            editableRes.get, visibleRes.get
          ))
        } catch {
          case e: IllegalArgumentException =>
            val sw = new java.io.StringWriter;
            val pw = new java.io.PrintWriter(sw);
            e.printStackTrace(pw);
            JsError(JsonValidationError(sw.toString, e))
        }
      else JsError(errors)
    }

    // Fields that serialise to JsNull are dropped, so a None defaultValue produces no key at all.
    override def writes(obj: ExternalExtendedPropertyDefinition) = JsObject(Seq(
      "propertyName" -> Json.toJson(obj.propertyName),
      "propertyAlias" -> Json.toJson(obj.propertyAlias),
      "propertyOrder" -> Json.toJson(obj.propertyOrder),
      "dataType" -> Json.toJson(obj.dataType),
      "defaultValue" -> Json.toJson(obj.defaultValue),
      "required" -> Json.toJson(obj.required),
      "editable" -> Json.toJson(obj.editable),
      "visible" -> Json.toJson(obj.visible)
    ).filterNot(_._2 == JsNull).map(t => Encoders.encoder.encode(t._1) -> t._2))
  }
}

/**
 * The defaults for required and editable match the ones the reader applies.
 */
final case class ExternalExtendedPropertyDefinition(
    propertyName: String,

    propertyAlias: String,

    propertyOrder: Int,

    dataType: DataType,

    defaultValue: Option[String],

    required: Boolean = false,

    editable: Boolean = true,

    visible: Boolean
  ) extends ExtendedPropertyDefinition[String] {
  private lazy val logger: Logger = Logger(this.getClass)
}
