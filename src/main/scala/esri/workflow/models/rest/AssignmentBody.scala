/*
 * Holds an optional assignee and its assigned type, converted to and from JSON through Play's
 * macro-derived format.
 */
package esri.workflow.models.rest

import play.api.libs.functional.syntax._
import play.api.libs.json.{Format, Json}

case class AssignmentBody(assignedTo:Option[String],assignedType:AssignedType)

object AssignmentBody {
  /**
   * An absent or null assignedTo field reads as None.
   */
  implicit val format: Format[AssignmentBody] = Json.format[AssignmentBody]
}
