/*
 * Portal item to import, with its type and flags, read and written by a derived Play JSON format.
 */
package esri.workflow.models.steps

import play.api.libs.json.{Format, Json}

case class ImportPortalItem(name: String, itemType: PortalItemType, repointVersion: Boolean, url: String, exportToPortal: Boolean)

object ImportPortalItem {
  implicit val format: Format[ImportPortalItem] = Json.format[ImportPortalItem]
}
