/*
 * Gives the table summary record its JSON format and hit reader and indexable instances. The
 * summary is built from a full table record by asExtendedPropertyTableDefinitionDescription and
 * carries the table fields without its property definitions.
 */
package esri.workflow.models.da

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import esri.workflow.da.featureLayer.{StandardHitReader, StandardIndexable}
import esri.workflow.models.rest._
import esri.workflow.utils.WorkflowCustomNaming
import play.api.libs.json._

object DataStoreExtendedPropertyTableDefinitionDescription {
  /**
   * Unlike the full table record, no field is removed before writing, so featureServiceUniqueId
   * and every other field is both read and written under workflowCustomFormat naming.
   */
  implicit val format: Format[DataStoreExtendedPropertyTableDefinitionDescription] = WorkflowCustomNaming.workflowCustomFormat(Jsonx.formatCaseClass[DataStoreExtendedPropertyTableDefinitionDescription])

  implicit object DataStoreExtendedPropertyTableDefinitionDescriptionHitReader extends StandardHitReader[DataStoreExtendedPropertyTableDefinitionDescription]

  implicit object DataStoreExtendedPropertyTableDefinitionDescriptionIndexable extends StandardIndexable[DataStoreExtendedPropertyTableDefinitionDescription]
}

/**
 * This mirrors the table definition without the property list and the
 * association flags. relationshipType uses the same coding: 1 is one-to-many, any other value is
 * one-to-one. tableOrder defaults to -1.
 */
case class DataStoreExtendedPropertyTableDefinitionDescription(tableId: String,
                                                               tableName: String,
                                                               tableAlias: String,
                                                               tableOrder: Int = -1,
                                                               relationshipType: Short,
                                                               itemId: Option[String],
                                                               itemType: Option[ExtendedPropertyItemType],
                                                               layerId: Option[String],
                                                               portalType: Option[PortalType],
                                                               externalUrl: Option[String],
                                                               secure: Option[Short],
                                                               searchable: Option[Short],
                                                               featureServiceUniqueId: Option[String] = None)
