package esri.workflow.models.portal

import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Reads}

/**
 * Portal item information
 * @param id - portal id
 * @param owner - owner of the item
 * @param title - item title
 * @param url - REST public url
 * @param privateUrl - REST private url
 * @param `type` - item type
 */
case class PortalItem(id: String,
                      owner: String,
                      title: String,
                      url: Option[String],
                      privateUrl: Option[String],
                      `type`: Option[String])

object PortalItem {
  /**
   * Reads only, so these items can be parsed but not written back to JSON. A missing id, owner or
   * title fails the read; a missing or null url, privateUrl or type becomes None.
   */
  implicit val reads: Reads[PortalItem] = (
    (JsPath \ "id").read[String] and
    (JsPath \ "owner").read[String] and
    (JsPath \ "title").read[String] and
    (JsPath \ "url").readNullable[String] and
    (JsPath \ "privateUrl").readNullable[String] and
    (JsPath \ "type").readNullable[String]
  )(PortalItem.apply _)
}
