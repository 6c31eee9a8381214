/*
 * Declares the fields that describe a property, with PropertyDetails adding the property's value
 * as a string.
 */
package esri.workflow.actors

import esri.workflow.models.rest.DataType

trait BasicPropertyDetails {
  val identifier: String
  val alias: String
  val required: Boolean
  val dataType: DataType
  val order: Int
}

trait PropertyDetails extends BasicPropertyDetails {
  val value: String
}
