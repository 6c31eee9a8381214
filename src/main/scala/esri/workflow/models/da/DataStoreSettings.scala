/*
 * Models data-store settings as a list of named, optionally encrypted values, with two JSON
 * mappings: a stored form run through the workflow custom naming, and a plain form used by
 * toRestJson and fromRestJson. It also defines the SMTP protocol enum, whose parser falls back to
 * TLS.
 */
package esri.workflow.models.da

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import enumeratum.{Enum, EnumEntry, PlayJsonEnum}
import esri.workflow.WorkflowConstants
import esri.workflow.da.featureLayer.{StandardHitReader, StandardIndexable}
import esri.workflow.utils.{JsonHelpers, WorkflowCustomNaming}
import play.api.libs.json._

case class DataStoreSettingValue(propName: String, value: Option[String], encrypted: Boolean = false)

object DataStoreSettingValue {

  import JsonHelpers._

  /**
   * Writer and reader differ on purpose: the writer turns encrypted into a short via boolToShort,
   * and the reader accepts it through optionalShortToBool, so both must change together.
   */
  private val writer = Jsonx.formatCaseClassUseDefaults[DataStoreSettingValue]
                           .ensureField(WorkflowConstants.Fields.value)
                           .boolToShort(WorkflowConstants.Fields.encrypted)

  private val reader = Jsonx.formatCaseClassUseDefaults[DataStoreSettingValue]
                           .optionalShortToBool(WorkflowConstants.Fields.encrypted)

  val format = WorkflowCustomNaming.workflowCustomFormat(OFormat(reader, writer))

  implicit object DataStoreSettingsValueIndexable extends StandardIndexable[DataStoreSettingValue]
  implicit object DataStoreSettingsValueHitReader extends StandardHitReader[DataStoreSettingValue]

  /**
   * Plain codecs skip the field conversions and custom naming, for REST payloads.
   */
  val plainWriter: Writes[DataStoreSettingValue] = Jsonx.formatCaseClassUseDefaults[DataStoreSettingValue]
  val plainReader: Reads[DataStoreSettingValue] = Jsonx.formatCaseClassUseDefaults[DataStoreSettingValue]
}

case class DataStoreSettings(settings: Seq[DataStoreSettingValue])

object DataStoreSettings {

  import JsonHelpers._

  val format = {
    // This implicit makes the derived formats below use the stored format for each element, not
    // the plain one.
    implicit val settingFormat: Format[DataStoreSettingValue] = DataStoreSettingValue.format

    val writer: OWrites[DataStoreSettings] = Jsonx.formatCaseClassUseDefaults[DataStoreSettings]
    val reader: Reads[DataStoreSettings] = Jsonx.formatCaseClassUseDefaults[DataStoreSettings]

    WorkflowCustomNaming.workflowCustomFormat(OFormat(reader, writer))
  }

  implicit object DataStoreSettingsHitReader extends StandardHitReader[DataStoreSettings]

  def toRestJson(settings: Seq[DataStoreSettingValue]): JsValue = {
    implicit val w = DataStoreSettingValue.plainWriter
    // Wraps the list under a "settings" key, matching what fromRestJson expects.
    Json.obj("settings" -> Json.toJson(settings))
  }

  def fromRestJson(jsValue: JsValue) = {
    implicit val settingReader = DataStoreSettingValue.plainReader
    // Json.reads picks up the implicit plainReader for each element; handleJsError then deals with
    // any validation failure.
    val reader = Json.reads[DataStoreSettings]
    jsValue.validate[DataStoreSettings](reader).handleJsError
  }
}

sealed trait SMTPProtocol extends EnumEntry

object SMTPProtocol
  extends Enum[SMTPProtocol]
  with PlayJsonEnum[SMTPProtocol] {
  val values = findValues

  /**
   * An unrecognised string does not fail: "SSL" gives SSL, while "FOO" gives default, which is
   * TLS.
   */
  def parse(s: String): SMTPProtocol = jsonFormat.reads(JsString(s)).getOrElse(SMTPProtocol.default)

  val default: SMTPProtocol = TLS

  case object TLS extends SMTPProtocol

  case object SSL extends SMTPProtocol

}
