/*
 * Holds an optional geometry type with raw JSON geometry and turns it into a REST Location that
 * carries the geometry as a string; the companion supplies its JSON format and a hit reader.
 */
package esri.workflow.models.da

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import esri.workflow.da.featureLayer.GeometryHitReader
import esri.workflow.models.rest.Location
import esri.workflow.models.steps.GeometryType
import esri.workflow.utils.WorkflowCustomNaming
import play.api.libs.json.{Format, JsValue, Json}

case class DataStoreLocation(geometryType: Option[GeometryType],
                             geometry: JsValue) {

  /**
   * Both defaults come from this instance, so a bare call keeps the type and compact-prints the
   * stored geometry.
   */
  def asRestLocation(geometryType: Option[GeometryType] = geometryType,
                     geometryString: String = Json.stringify(geometry)): Location =
    Location(geometryType = geometryType,
      geometry = Option(geometryString)
    )
}

object DataStoreLocation {
  implicit val format: Format[DataStoreLocation] =
    WorkflowCustomNaming.workflowCustomFormat(Jsonx.formatCaseClass[DataStoreLocation])

  object DataStoreLocationHitReader extends GeometryHitReader[DataStoreLocation]
}
