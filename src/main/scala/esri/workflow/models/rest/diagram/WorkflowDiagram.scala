package esri.workflow.models.rest.diagram

import play.api.libs.json._

/**
  * Represents a workflow diagram made up of steps, data sources and annotations.
  *
  * @param diagramId Optional unique ID
  * @param diagramName Display name
  * @param description Optional description
  * @param active True to indicate the diagram is in use; false otherwise
  * @param initialStepId Optional ID of the first step
  * @param initialStepName Optional name of the first step
  * @param steps Collection of steps comprising the workflow
  * @param dataSources Collection of external data source connections
  * @param annotations Collection of user-entered comments
  * @param displayGrid True to display a visual grid in the background; false otherwise
  */
case class WorkflowDiagram(diagramId: Option[String] = null,
                           diagramName: String,
                           description: Option[String],
                           active: Boolean = false,
                           initialStepId: Option[String],
                           initialStepName: Option[String],
                           steps: List[Step],
                           dataSources: List[DataSource] = List.empty,
                           annotations: List[Annotation],
                           displayGrid: Boolean)

object WorkflowDiagram {

  import ai.x.play.json.Jsonx
  import ai.x.play.json.Encoders.encoder

  /**
   * Derived from the case class fields at compile time, so renaming or adding a field changes the
   * JSON keys read and written.
   */
  implicit val formats: OFormat[WorkflowDiagram] = Jsonx.formatCaseClass[WorkflowDiagram]

  /**
   * Throws rather than returning an error: Json.parse fails on malformed text, and as throws
   * JsResultException when a required field is absent or has the wrong type.
   */
  def parseJson(jsonStr: String): WorkflowDiagram = Json.parse(jsonStr).as[WorkflowDiagram]

}
