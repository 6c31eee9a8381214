/*
 * Pairs a portal item id with a success flag, plus a Play JSON format macro-derived from both
 * fields.
 */
package esri.workflow.models.portal

import play.api.libs.json.{Format, Json}

case class PortalContentResult(itemId: String, success: Boolean)

object PortalContentResult {
  implicit val format: Format[PortalContentResult] = Json.format[PortalContentResult]
}
