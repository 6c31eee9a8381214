/*
 * Pairs one extended property definition with a numeric object id.
 */
package esri.workflow.utils

import esri.workflow.models.da.DataStoreExtendedPropertyDefinition

case class DataStoreExtPropertyWithObjectId(objectId: Long, property: DataStoreExtendedPropertyDefinition) {
  /**
   * Read from the definition once, when the instance is built.
   */
  val propertyName: String = property.propertyName
}
