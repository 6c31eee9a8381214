package esri.workflow.models.rest

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import esri.workflow.da.featureLayer.StandardHitReader
import esri.workflow.utils.WorkflowCustomNaming
import play.api.libs.json._

/**
 * A job template as the list of job templates shows it.
 */
case class JobTemplateDescription(jobTemplateId: String, jobTemplateName: String)

object JobTemplateDescription {

  private val descriptionFormat = Jsonx.formatCaseClass[JobTemplateDescription]

  /**
   * Reads the stored names through WorkflowCustomNaming and writes the case class field names, as
   * TemplateDescription does.
   */
  implicit val format: Format[JobTemplateDescription] = Format(
    WorkflowCustomNaming.workflowCustomFormat(descriptionFormat), descriptionFormat
  )

  implicit object JobTemplateDescriptionHitReader extends StandardHitReader[JobTemplateDescription]
}
