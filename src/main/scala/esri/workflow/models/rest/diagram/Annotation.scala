/*
 * Annotation record whose macro-derived Play JSON format maps each None colour to an omitted field
 * and back.
 */
package esri.workflow.models.rest.diagram

import play.api.libs.json.Json

case class Annotation(position: String,
                      color: Option[String],
                      outlineColor: Option[String],
                      labelColor: Option[String],
                      text: String)

//json formatter
object Annotation {
  implicit val formats = Json.format[Annotation]
}
