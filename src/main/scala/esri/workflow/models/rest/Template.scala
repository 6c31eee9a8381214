/*
 * Holds a template as sent over REST, with an optional id, converts it to a data-store record, and
 * provides its JSON format.
 */
package esri.workflow.models.rest

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import esri.workflow.models.da.templates.DataStoreTemplate
import play.api.libs.json._

case class Template(templateId: Option[String], templateName: String, templateDetails: String) {

  /**
   * The caller supplies the id and type; name and details default to this template's own values,
   * so callers override only what changes.
   */
  def asDataStoreTemplate(templateId: String, templateType: String,
                          templateName: String = templateName, templateDetails: String = templateDetails): DataStoreTemplate = {
    DataStoreTemplate(templateId, templateType, templateName, templateDetails)
  }
}

object Template {

  implicit val format: Format[Template] = Jsonx.formatCaseClass[Template]
}
