/*
 * Project kinds, encoded in JSON by name. Template makes the project path parse in URL mode.
 */
package esri.workflow.models.steps

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}

sealed trait ProjectType extends EnumEntry

object ProjectType extends Enum[ProjectType] with PlayJsonEnum[ProjectType]{

  val values = findValues

  case object Template extends ProjectType
}
