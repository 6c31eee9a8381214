/*
 * Contract for reading one JSON hit into a T using its format and type tag.
 */
package esri.workflow.da.featureLayer

import play.api.libs.json._

import scala.reflect.runtime.universe._

trait HitReader[T] {

  def read(hit: JsValue)(implicit format: Format[T], tag: WeakTypeTag[T]): T

}
