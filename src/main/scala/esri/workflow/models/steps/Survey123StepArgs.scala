/*
 * Arguments for the Survey123 step, read from the step's JSON configuration.
 */
package esri.workflow.models.steps

import esri.workflow.models.rest.{PortalType, RelationshipType}
import play.api.libs.json._

case class Survey123StepArgs(surveyId: String,
                             name: String,
                             portalType: PortalType,
                             portalUrl: Option[String],
                             surveyMode: SurveyMode,
                             surveyRecordType: SurveyRecordType,
                             relationshipType: RelationshipType
                            )

object Survey123StepArgs {
  /**
   * The format is derived from the fields, so field names become JSON keys and an absent portalUrl
   * reads as None.
   */
  implicit val format: Format[Survey123StepArgs] = Json.format[Survey123StepArgs]
}
