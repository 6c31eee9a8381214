/*
 * Groups one named layer's adds, updates and deleted ids; each defaults to empty.
 */
package esri.workflow.da.featureLayer

import play.api.libs.json.JsObject

case class ApplyEditLayer(layerName: String, adds: Seq[JsObject] = Nil, updates: Seq[JsObject] = Nil, deletes: Seq[Long] = Nil)
