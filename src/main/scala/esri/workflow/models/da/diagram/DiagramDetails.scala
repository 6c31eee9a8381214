package esri.workflow.models.da.diagram

import esri.workflow.models.rest.diagram.{Annotation, DataSource, Step}
import play.api.libs.json.{Format, Json}

/**
 * The content of a stored diagram: its first step, its steps, data sources and annotations.
 */
case class DiagramDetails(initialStepId: String,
                          initialStepName: String,
                          steps: Set[Step],
                          dataSources: Set[DataSource],
                          annotations: List[Annotation],
                          displayGrid: Boolean)

object DiagramDetails {
  implicit val format: Format[DiagramDetails] = Json.format[DiagramDetails]
}
