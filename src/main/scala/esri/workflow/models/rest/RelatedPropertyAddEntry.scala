/*
 * Holds property entries, read and written as JSON under "properties".
 */
package esri.workflow.models.rest

import play.api.libs.json.Json

case class RelatedPropertyAddEntry(properties: Seq[PropertyEntry])

object RelatedPropertyAddEntry {
  implicit val format = Json.format[RelatedPropertyAddEntry]
}
