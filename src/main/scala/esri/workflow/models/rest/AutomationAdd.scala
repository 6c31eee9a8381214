package esri.workflow.models.rest

import play.api.libs.json.{Format, Json}

/**
 * An automation to add to a job template.
 *
 * @param details The AutomationSchedule as JSON text.
 */
case class AutomationAdd(automationName: String, automationType: AutomationType, enabled: Boolean, details: String)

object AutomationAdd {
  implicit val format: Format[AutomationAdd] = Json.format[AutomationAdd]
}
