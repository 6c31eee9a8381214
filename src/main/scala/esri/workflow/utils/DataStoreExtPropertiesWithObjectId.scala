/*
 * Groups extended property definitions that carry object ids under one table id, and exposes the
 * bare definitions alongside them.
 */
package esri.workflow.utils

import esri.workflow.models.da.DataStoreExtendedPropertyDefinition

case class DataStoreExtPropertiesWithObjectId(tableId: String, propertiesWithObjectIds: Seq[DataStoreExtPropertyWithObjectId]) {
  /**
   * Strips the object ids and keeps the definitions in input order.
   */
  val properties: Seq[DataStoreExtendedPropertyDefinition] = propertiesWithObjectIds.map(_.property)
}
