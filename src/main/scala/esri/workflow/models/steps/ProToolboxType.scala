/*
 * A closed set of two toolbox kinds, System and Other, read and written as JSON by entry name.
 */
package esri.workflow.models.steps

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}
import play.api.libs.json._

sealed trait ProToolboxType extends EnumEntry

object ProToolboxType extends Enum[ProToolboxType] with PlayJsonEnum[ProToolboxType] {
  val values = findValues

  case object System extends ProToolboxType

  case object Other extends ProToolboxType

}
