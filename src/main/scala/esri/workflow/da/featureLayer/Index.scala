/*
 * Models an index with optional uniqueness, description and sort direction, and gives it an
 * implicit Play JSON Format for reading and writing.
 */
package esri.workflow.da.featureLayer

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class Index(
                 name: String,
                 fields: String,
                 isUnique: Option[Boolean] = None,
                 description: Option[String] = None,
                 isAscending: Option[Boolean] = None
                 )

object Index {
  implicit val format: Format[Index] = Jsonx.formatCaseClass[Index]
}
