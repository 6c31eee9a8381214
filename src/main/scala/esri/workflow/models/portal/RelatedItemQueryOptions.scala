/*
 * Carries a relationship type and direction as unchecked strings, with a macro-derived Play JSON
 * format keyed by the field names.
 */
package esri.workflow.models.portal

import play.api.libs.json.{Format, Json}

case class RelatedItemQueryOptions(relationshipType: String, direction: String)

object RelatedItemQueryOptions {
  implicit val format: Format[RelatedItemQueryOptions] = Json.format[RelatedItemQueryOptions]
}
