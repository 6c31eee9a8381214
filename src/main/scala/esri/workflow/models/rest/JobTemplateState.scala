/*
 * Enumerates the three states of a job template, Draft, Active and Retired, which Play JSON reads
 * and writes by entry name.
 */
package esri.workflow.models.rest

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}

object JobTemplateState extends Enum[JobTemplateState] with PlayJsonEnum[JobTemplateState] {
  val values = findValues

  case object Draft extends JobTemplateState

  case object Active extends JobTemplateState

  case object Retired extends JobTemplateState

}

sealed trait JobTemplateState extends EnumEntry
