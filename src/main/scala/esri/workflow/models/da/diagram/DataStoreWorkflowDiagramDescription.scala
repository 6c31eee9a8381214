/*
 * Holds a stored workflow diagram's description, converts it to the REST description, and keeps
 * its JSON format and hit reader in the companion, where implicit search finds them.
 */
package esri.workflow.models.da.diagram

import esri.workflow.da.featureLayer.StandardHitReader
import esri.workflow.models.rest.diagram.WorkflowDiagramDescription
import esri.workflow.utils.WorkflowCustomNaming._
import play.api.libs.json.Json

case class DataStoreWorkflowDiagramDescription(diagramId: String, diagramName: String, diagramVersion: Int, description: Option[String]) {
  // A diagramVersion of -1 marks the diagram as inactive
  def asRestWorkflowDiagramDescription(diagramId: String = diagramId, diagramName: String = diagramName, diagramVersion: Int = diagramVersion, description: Option[String] = description) =
    // Each parameter defaults to the field of the same name, so callers may override any one; a
    // version of 3 gives active = true.
    WorkflowDiagramDescription(diagramId, diagramName, description, active = diagramVersion != -1)
}

object DataStoreWorkflowDiagramDescription {
  implicit val formats = workflowCustomFormat(Json.format[DataStoreWorkflowDiagramDescription])

  /**
   * Being implicit in the companion, it is found wherever a StandardHitReader for this type is
   * required.
   */
  implicit object WorkflowDiagramDescriptionReader extends StandardHitReader[DataStoreWorkflowDiagramDescription]

}
