package esri.workflow.models.portal

import play.api.libs.json.{Format, Json}

/**
 * Related item information
 * @param id related item id
 * @param `type` related item type
 */
case class RelatedItemData(id: String, `type`: String)

object RelatedItemData {
  /**
   * Both id and type are required, so a missing one fails the read.
   */
  implicit val format: Format[RelatedItemData] = Json.format[RelatedItemData]
}
