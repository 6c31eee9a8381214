/*
 * Merges a hit's separate attributes and geometry objects into one JSON object and reads it as T,
 * which is the reverse of GeometryIndexable.
 */
package esri.workflow.da.featureLayer

import esri.workflow.WorkflowConstants
import esri.workflow.utils.JsonHelpers._
import play.api.libs.json._

import scala.reflect.runtime.universe._

trait GeometryHitReader[T] extends HitReader[T] {
  override def read(hit: JsValue)(implicit format: Format[T], tag: WeakTypeTag[T]): T = {
    val attributes = (hit \ WorkflowConstants.FeatureLayerProperties.Attributes).validate[JsObject].getOrElse(Json.obj())
    // A hit with no geometry object adds an empty object, so only the attributes are validated.
    val geometry = (hit \ WorkflowConstants.FeatureLayerProperties.Geometry).asOpt[JsObject]
      .map { geom => Json.obj(WorkflowConstants.FeatureLayerProperties.Geometry -> geom) }.getOrElse(Json.obj())
    (attributes ++ geometry).validate[T].handleJsError
  }
}
