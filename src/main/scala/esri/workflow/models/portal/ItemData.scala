/*
 * Portal item payload holding only an item id, with JSON reading and writing.
 */
package esri.workflow.models.portal

import play.api.libs.json.{Format, Json}

case class ItemData(
  itemId: String
)

object ItemData {
  implicit val format: Format[ItemData] = Json.format[ItemData]
}
