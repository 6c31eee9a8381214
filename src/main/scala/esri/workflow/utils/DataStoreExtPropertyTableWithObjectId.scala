/*
 * Pairs a property table definition with a Long object id, exposing its tableId.
 */
package esri.workflow.utils

import esri.workflow.models.da.DataStoreExtendedPropertyTableDefinition

case class DataStoreExtPropertyTableWithObjectId(objectId: Long, table: DataStoreExtendedPropertyTableDefinition) {
  val tableId = table.tableId
}
