/*
 * Holds optional replacement values for a workflow job's fields and decodes them from JSON through
 * a Play JSON format generated by macro in the companion object.
 */
package esri.workflow.models.rest

import esri.workflow.utils.DateHelpers.dateReader
import play.api.libs.json.{Json, Reads}

import java.time.ZonedDateTime

/**
 * Every field is an Option, so the generated format reads an absent or null key as None, letting
 * the JSON set only some fields.
 */
case class WorkflowOverrides(name: Option[String],
                             ownedBy: Option[String],
                             assignedTo: Option[String],
                             assignedType: Option[AssignedType],
                             notes: Option[String],
                             description: Option[String],
                             startDate: Option[ZonedDateTime],
                             dueDate: Option[ZonedDateTime],
                             parentJob: Option[String],
                             priority: Option[Int])

object WorkflowOverrides {

  val t: Reads[ZonedDateTime] = dateReader

  // startDate and dueDate are read with the imported dateReader
  implicit val format = Json.format[WorkflowOverrides]
}
