/*
 * Splits T's JSON into the attributes and geometry pair: the geometry field is moved out, and
 * every other field stays under attributes.
 */
package esri.workflow.da.featureLayer

import esri.workflow.WorkflowConstants
import play.api.libs.json.{Format, Json, JsObject}

trait GeometryIndexable[T] extends Indexable[T]{
  override def json(t: T)(implicit format: Format[T]): JsObject = {
    val json = Json.toJson(t).as[JsObject]
    // .get throws when T serialises without a geometry field.
    val jsonGeom = (json \ WorkflowConstants.FeatureLayerProperties.Geometry).get
    val jsonAttributes = json - WorkflowConstants.FeatureLayerProperties.Geometry
    Json.obj(WorkflowConstants.FeatureLayerProperties.Attributes -> jsonAttributes,
      WorkflowConstants.FeatureLayerProperties.Geometry -> jsonGeom)
  }
}
