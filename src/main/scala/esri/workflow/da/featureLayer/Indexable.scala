/*
 * Contract for serialising a T into a feature-layer JSON record.
 */
package esri.workflow.da.featureLayer

import play.api.libs.json.{Format, JsObject}

trait Indexable[T] {

  def json(t: T)(implicit format: Format[T]): JsObject

}
