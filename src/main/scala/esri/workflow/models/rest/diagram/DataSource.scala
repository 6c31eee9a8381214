/*
 * Data source record with name, URL and type, read and written as JSON.
 */
package esri.workflow.models.rest.diagram

import play.api.libs.json.Json

case class DataSource(name: String, url: String, sourceType: String)

//json formatter
object DataSource {
  implicit val formats = Json.format[DataSource]
}
