/*
 * Holds a stored template whose details are raw JSON text, parsed only when asked into whatever
 * type the caller's Reads describes, or converted into a REST Template. The companion objects
 * supply the JSON formats and the indexing and hit-reading implicits.
 */
package esri.workflow.models.da.templates

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import esri.workflow.da.featureLayer.{StandardHitReader, StandardIndexable}
import esri.workflow.models.rest.Template
import esri.workflow.utils.{AttachmentSelectionType, WorkflowCustomNaming}
import play.api.libs.json._

case class DataStoreTemplate(templateId: String, templateType: String, templateName: String, templateDetails: String) {
  /**
   * Json.parse throws on malformed text instead of returning None; asOpt gives None only when the
   * text parses but does not fit T.
   */
  def getTemplateDetails[T](implicit reader: Reads[T]): Option[T] = Json.parse(templateDetails).asOpt[T]

  /**
   * Each parameter defaults to this instance's field, so callers override only what changes;
   * templateType is not carried into the result.
   */
  def asRestTemplate(templateId: String = templateId, templateName: String = templateName, templateDetails: String = templateDetails): Template = {
    Template(Some(templateId), templateName, templateDetails)
  }
}
object DataStoreTemplate{
  implicit val format: Format[DataStoreTemplate] = WorkflowCustomNaming.workflowCustomFormat(Jsonx.formatCaseClass[DataStoreTemplate])
  implicit object DataStoreTemplateIndexable extends StandardIndexable[DataStoreTemplate]
  implicit object DataStoreTemplateHitReader extends StandardHitReader[DataStoreTemplate]
}
/**
 * Unlike the other fields, attachmentSelection is not optional and falls back to
 * AttachmentSelectionType.None.
 */
case class EmailTemplate(to: Option[Seq[String]] = None,
                         cc: Option[Seq[String]] = None,
                         bcc: Option[Seq[String]] = None,
                         subject: Option[String] = None,
                         body: Option[String] = None,
                         attachmentSelection: AttachmentSelectionType = AttachmentSelectionType.None,
                         attachmentFolder: Option[String] = None)
object EmailTemplate{
  implicit val format: Format[EmailTemplate] = Jsonx.formatCaseClass[EmailTemplate]
}
