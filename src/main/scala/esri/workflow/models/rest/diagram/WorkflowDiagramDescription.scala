/*
 * Holds a workflow diagram's summary and reads it from a JSON string using the Play JSON format
 * defined here.
 */
package esri.workflow.models.rest.diagram

import play.api.libs.json.Json

case class WorkflowDiagramDescription(diagramId: String, diagramName: String, description: Option[String], active: Boolean)

object WorkflowDiagramDescription{

  implicit val workflowDiagramDescriptionFormat = Json.format[WorkflowDiagramDescription]

  def parseJson(jsonStr:String): WorkflowDiagramDescription = {
    // Malformed text makes Json.parse throw, and a missing or mistyped required field makes as
    // throw, while an absent description becomes None.
    Json.parse(jsonStr).as[WorkflowDiagramDescription]
  }
}
