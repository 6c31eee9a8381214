/*
 * Closed set of access permissions (Public, Private, Protected), read and written as JSON by entry
 * name.
 */
package esri.workflow.models.steps

import enumeratum._

sealed trait AccessPermission extends EnumEntry

object AccessPermission extends Enum[AccessPermission] with PlayJsonEnum[AccessPermission] {
  val values = findValues

  case object Public extends AccessPermission
  case object Private extends AccessPermission
  case object Protected extends AccessPermission
}
