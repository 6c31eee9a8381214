/*
 * Survey message carrying survey, portal and record identifiers, with a JSON format derived from
 * its field names.
 */
package esri.workflow.actors

import esri.workflow.models.rest.PortalType
import esri.workflow.models.steps.SurveyMode
import play.api.libs.json.{Format, Json}

///////////////////////////////
// Survey Messages
///////////////////////////////

case class SurveyResponse(surveyId: String, portalUrl: Option[String], portalType: PortalType, surveyMode: SurveyMode, globalId: Option[String])
/**
 * Needs implicit formats for PortalType and SurveyMode; the optional fields read as None when
 * their keys are absent.
 */
object SurveyResponse { implicit val format: Format[SurveyResponse] = Json.format[SurveyResponse] }
