/*
 * Lists the ways the client may obtain a location, as enumeratum entries whose names serve as
 * their JSON values.
 */
package esri.workflow.models.steps

import enumeratum._

sealed trait MethodType extends EnumEntry

object MethodType extends Enum[MethodType] with PlayJsonEnum[MethodType] {
  case object Select extends MethodType  // "Select"
  case object Draw extends MethodType // "Draw"
  case object SelectAndDraw extends MethodType // "SelectAndDraw"

  val values = findValues
}
