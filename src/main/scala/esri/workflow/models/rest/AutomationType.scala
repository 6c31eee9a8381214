package esri.workflow.models.rest

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}

sealed trait AutomationType extends EnumEntry

/**
 * The kind of a job template automation. Entries are serialized by name.
 */
object AutomationType extends Enum[AutomationType] with PlayJsonEnum[AutomationType] {
  val values = findValues

  /**
   * Creates jobs from the template on a schedule (a portal scheduled task).
   */
  case object Scheduled extends AutomationType
}
