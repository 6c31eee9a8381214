/*
 * Arguments for a Pro geoprocessing step, read from JSON: where the tool is and its name, its
 * parameters, visibility, log attachment, and which output becomes the return value.
 */
package esri.workflow.models.steps

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json._

object ExecuteProGPArgs {
  implicit val format = Jsonx.formatCaseClass[ExecuteProGPArgs]
}

case class ExecuteProGPArgs(prompt: Option[String], toolboxType: ProToolboxType, toolbox: String, toolName: String, visible: Boolean = true, parameters: Seq[ProGPParameters] = Seq(), stepReturnValue: Option[String] = None, isGPLogAttached: Boolean = false, gpLogAttachmentFolder: Option[String] = None)
