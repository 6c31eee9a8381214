package esri.workflow.models.rest

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}

sealed trait AssignedType extends EnumEntry

/**
 * Who a step is assigned to. Entries are serialized by name.
 */
object AssignedType extends Enum[AssignedType] with PlayJsonEnum[AssignedType] {
  val values = findValues

  case object User extends AssignedType
  case object Group extends AssignedType
  case object Unassigned extends AssignedType
}
