package esri.workflow.models.rest

import play.api.libs.json.{Format, Json}

/**
 * The body of a request that adds, updates and deletes (by automation id) job template automations.
 */
case class AutomationRequestBody(adds: Option[Seq[AutomationAdd]] = None,
                                 updates: Option[Seq[AutomationUpdate]] = None,
                                 deletes: Option[Seq[String]] = None)

object AutomationRequestBody {
  implicit val format: Format[AutomationRequestBody] = Json.format[AutomationRequestBody]
}
