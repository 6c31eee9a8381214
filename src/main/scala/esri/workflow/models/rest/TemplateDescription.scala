/*
 * Describes a template by id and name, with JSON handling and a hit reader.
 */
package esri.workflow.models.rest

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import esri.workflow.da.featureLayer.StandardHitReader
import esri.workflow.utils.WorkflowCustomNaming
import play.api.libs.json._

case class TemplateDescription(templateId: String, templateName: String)

object TemplateDescription {

  private val descriptionFormat = Jsonx.formatCaseClass[TemplateDescription]

  /**
   * Reads go through WorkflowCustomNaming.workflowCustomFormat around the generated format, while
   * writes use the generated format unchanged.
   */
  implicit val format: Format[TemplateDescription] = Format(
    WorkflowCustomNaming.workflowCustomFormat(descriptionFormat), descriptionFormat
  )

  /**
   * Reads TemplateDescription values through StandardHitReader.
   */
  object TemplateDescriptionHitReader extends StandardHitReader[TemplateDescription]
}
