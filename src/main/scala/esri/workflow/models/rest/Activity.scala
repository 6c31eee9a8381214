/*
 * Models an activity as a type, an action and a template id, with the two closed enumerations it
 * uses; PlayJsonEnum gives each enum the JSON format that Json.format needs for Activity.
 */
package esri.workflow.models.rest

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}
import play.api.libs.json._

case class Activity(typeName: ActivityTypeName,
                    actionName: ActivityActionName,
                    templateId: String)

object Activity {
  /**
   * Reads and writes the keys typeName, actionName and templateId.
   */
  implicit val format: Format[Activity] = Json.format[Activity]
}

sealed trait ActivityTypeName extends EnumEntry

object ActivityTypeName extends Enum[ActivityTypeName] with PlayJsonEnum[ActivityTypeName] {

  // Required by `Enum`
  val values = findValues

  case object CloseJob extends ActivityTypeName

  case object CreateJob extends ActivityTypeName

  case object AddComment extends ActivityTypeName

  case object AssignJob extends ActivityTypeName

  case object SetCurrentStep extends ActivityTypeName

  case object DeleteJob extends ActivityTypeName

}

sealed trait ActivityActionName extends EnumEntry

object ActivityActionName extends Enum[ActivityActionName] with PlayJsonEnum[ActivityActionName] {

  // Required by `Enum`
  val values = findValues

  /**
   * This is the only action, so reading any other action name fails.
   */
  case object Email extends ActivityActionName

}
