/*
 * Holds a typed, named integer lookup that can be converted to the REST lookup model, with
 * implicit JSON, StandardIndexable and StandardHitReader instances for the data store.
 */
package esri.workflow.models.da

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import esri.workflow.da.featureLayer.{StandardHitReader, StandardIndexable}
import esri.workflow.models.rest
import esri.workflow.utils.WorkflowCustomNaming
import play.api.libs.json.Format

case class DataStoreLookup(lookupType: String, lookupName: String, value: Int) {
  /**
   * lookupType is dropped here, so (status, Open, 2) becomes rest.Lookup(Open, 2).
   */
  def asRestLookup(): rest.Lookup = new rest.Lookup(lookupName, value)
}

object DataStoreLookup {

  /**
   * The Jsonx case-class format is wrapped by WorkflowCustomNaming before being exposed as the
   * implicit.
   */
  implicit val format: Format[DataStoreLookup] =
    WorkflowCustomNaming.workflowCustomFormat(Jsonx.formatCaseClass[DataStoreLookup])

  implicit object DataStoreLookupIndexable extends StandardIndexable[DataStoreLookup]

  implicit object DataStoreLookupHitReader extends StandardHitReader[DataStoreLookup]

}
