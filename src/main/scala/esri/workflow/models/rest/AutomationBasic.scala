package esri.workflow.models.rest

import play.api.libs.json.{Format, Json}

/**
 * A job template automation as listed by the REST API.
 */
case class AutomationBasic(automationId: String, automationName: String, automationType: AutomationType, createdBy: String)

object AutomationBasic {
  implicit val format: Format[AutomationBasic] = Json.format[AutomationBasic]
}
