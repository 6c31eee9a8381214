/*
 * A project kind and its path, which the step parses with Arcade.
 */
package esri.workflow.models.steps

import play.api.libs.json.{Format, Json}

case class ProjectInfo(`type`: ProjectType, path: String)

object ProjectInfo {
  implicit val format: Format[ProjectInfo] = Json.format[ProjectInfo]
}
