package esri.workflow.models.da

package object diagram {
  /**
   * A diagram as configuration stores it has exactly a job's diagram fields, so both are one class.
   */
  type DataStoreWorkflowDiagram = JobDiagram
  val DataStoreWorkflowDiagram: JobDiagram.type = JobDiagram
}
