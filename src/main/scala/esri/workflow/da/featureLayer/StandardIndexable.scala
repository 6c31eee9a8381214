/*
 * Wraps T's JSON under an attributes key with no geometry. jsonWithOid also adds an object-id
 * field.
 */
package esri.workflow.da.featureLayer

import esri.workflow.WorkflowConstants
import play.api.libs.json._

trait StandardIndexable[T] extends Indexable[T] {

  override def json(t: T)(implicit format: Format[T]): JsObject = {
    Json.obj(WorkflowConstants.FeatureLayerProperties.Attributes -> Json.toJson(t))
  }

  def jsonWithOid(t: T, oid: Long)(implicit format: Format[T]): JsObject = {
    val base = Json.toJson(t).as[JsObject]
    // Adding the oid replaces any object-id value that T's own JSON carries.
    val withOid = base + (WorkflowConstants.Fields.objectId -> JsNumber(oid))
    Json.obj(WorkflowConstants.FeatureLayerProperties.Attributes -> withOid)
  }

}
