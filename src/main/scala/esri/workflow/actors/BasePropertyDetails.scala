/*
 * Models one property's settings as a PropertyDetails and converts it to and from JSON through a
 * macro-derived Play format.
 */
package esri.workflow.actors

import esri.workflow.models.rest.DataType
import play.api.libs.json.{Format, Json}

object BasePropertyDetails {
  implicit val format: Format[BasePropertyDetails] = Json.format[BasePropertyDetails]
}

case class BasePropertyDetails(
  identifier: String,
  alias: String,
  required: Boolean,
  value: String,
  dataType: DataType,
  order: Int
)extends PropertyDetails
