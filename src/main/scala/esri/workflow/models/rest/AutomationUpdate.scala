package esri.workflow.models.rest

import play.api.libs.json.{Format, Json}

/**
 * Changes to an existing automation; only the given values change.
 *
 * @param details A new AutomationSchedule as JSON text.
 */
case class AutomationUpdate(automationId: String,
                            automationName: Option[String] = None,
                            enabled: Option[Boolean] = None,
                            details: Option[String] = None)

object AutomationUpdate {
  implicit val format: Format[AutomationUpdate] = Json.format[AutomationUpdate]
}
