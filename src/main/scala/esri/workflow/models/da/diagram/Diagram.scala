package esri.workflow.models.da.diagram

/**
 * A stored workflow diagram, as the Arcade functions and the data access read it.
 */
trait Diagram {
  def diagramId: String

  def diagramDetails: DiagramDetails
}
