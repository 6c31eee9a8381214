/*
 * Reads a hit by validating only its attributes object as T, ignoring any geometry, and passes the
 * result through handleJsError.
 */
package esri.workflow.da.featureLayer

import esri.workflow.WorkflowConstants
import esri.workflow.utils.JsonHelpers._
import play.api.libs.json._

import scala.reflect.runtime.universe._

trait StandardHitReader[T] extends HitReader[T] {

  override def read(hit: JsValue)(implicit format: Format[T], tag: WeakTypeTag[T]): T =
    (hit \ WorkflowConstants.FeatureLayerProperties.Attributes).validate[T].handleJsError
}
