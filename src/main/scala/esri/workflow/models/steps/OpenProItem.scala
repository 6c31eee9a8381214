/*
 * Pro item to open, with its type and version flags, read and written by a derived Play JSON
 * format.
 */
package esri.workflow.models.steps

import play.api.libs.json.{Format, Json}

case class OpenProItem(name: String, itemType: ProItemType, repointVersion: Boolean, resetVersion: Boolean, exportToPortal: Boolean)

object OpenProItem {
  implicit val format: Format[OpenProItem] = Json.format[OpenProItem]
}
