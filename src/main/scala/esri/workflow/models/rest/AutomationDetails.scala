package esri.workflow.models.rest

import play.api.libs.json.{Format, Json}

/**
 * A job template automation with its state and its schedule.
 *
 * @param details The AutomationSchedule as JSON text.
 */
case class AutomationDetails(automationId: String,
                             automationName: String,
                             automationType: AutomationType,
                             createdBy: String,
                             enabled: Boolean,
                             details: String)

object AutomationDetails {
  implicit val format: Format[AutomationDetails] = Json.format[AutomationDetails]
}
