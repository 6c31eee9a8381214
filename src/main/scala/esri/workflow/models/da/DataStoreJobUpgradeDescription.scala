/*
 * Carries only a job's diagram id and version, with a format built by wrapping the macro case
 * class format in WorkflowCustomNaming.workflowCustomFormat.
 */
package esri.workflow.models.da

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import esri.workflow.utils.WorkflowCustomNaming
import play.api.libs.json.Format

/** Minimal definition necessary for a job's upgrade description
  */
case class DataStoreJobUpgradeDescription(diagram: String, diagramVersion: Int)

object DataStoreJobUpgradeDescription {
  implicit val format: Format[DataStoreJobUpgradeDescription] = WorkflowCustomNaming.workflowCustomFormat(Jsonx.formatCaseClass[DataStoreJobUpgradeDescription])
}
