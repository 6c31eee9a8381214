/*
 * Records that an item of a given ItemType is shared with a target, and supplies the implicit JSON
 * format, reader and indexing instances that other code picks up for this type.
 */
package esri.workflow.models.da

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import esri.workflow.da.featureLayer.{StandardHitReader, StandardIndexable}
import esri.workflow.utils.WorkflowCustomNaming
import play.api.libs.json.Format

case class DataStoreShareRelationship(item: String, `type`: ItemType, sharedWith: String)

object DataStoreShareRelationship {

  /**
   * The Jsonx macro serializes the backquoted type field through the implicit JSON format that
   * ItemType supplies.
   */
  implicit val format: Format[DataStoreShareRelationship] =
    WorkflowCustomNaming.workflowCustomFormat(Jsonx.formatCaseClass[DataStoreShareRelationship])

  implicit object DataStoreShareRelationshipHitReader extends StandardHitReader[DataStoreShareRelationship]

  implicit object DataStoreShareRelationshipIndexable extends StandardIndexable[DataStoreShareRelationship]

}
