/*
 * Reads the whole hit as T, with no attributes or geometry unwrapping, then applies handleJsError.
 */
package esri.workflow.da.featureLayer

import esri.workflow.utils.JsonHelpers._
import play.api.libs.json._

import scala.reflect.runtime.universe._

trait TopLevelHitReader[T] extends HitReader[T] {

  override def read(hit: JsValue)(implicit format: Format[T], tag: WeakTypeTag[T]): T = hit.validate[T].handleJsError
}
