/*
 * Pairs a job id with its raw JSON geometry; the companion gives it a JSON format adjusted by
 * WorkflowCustomNaming, plus GeometryHitReader and GeometryIndexable instances.
 */
package esri.workflow.models.da

import esri.workflow.da.featureLayer.{GeometryHitReader, GeometryIndexable}
import esri.workflow.utils.WorkflowCustomNaming
import play.api.libs.json.{Format, JsValue, Json}

case class JobGeometry(jobId: String, geometry: JsValue) {}

object JobGeometry {
  implicit val format: Format[JobGeometry] =
    WorkflowCustomNaming.workflowCustomFormat(Json.format[JobGeometry])

  object JobGeometryHitReader extends GeometryHitReader[JobGeometry]

  object JobGeometryLocationIndexable extends GeometryIndexable[JobGeometry]

}
