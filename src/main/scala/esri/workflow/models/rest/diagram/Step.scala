/*
 * Diagram step record with a Play JSON format and a check that rejects a step whose id, name or
 * action type is blank.
 */
package esri.workflow.models.rest.diagram

import org.apache.commons.lang3.StringUtils
import play.api.libs.json.Json

case class Step(
  id: String,
  name: String,
  description: Option[String],
  stepTemplateId: Option[String],
  automatic: Boolean,
  proceedNext: Boolean,
  canSkip: Boolean,
  position: String,
  shape: Int = 1,
  color: Option[String] = None,
  outlineColor: Option[String] = None,
  labelColor: Option[String] = None,
  action: StepAction,
  paths: Seq[StepPath] = Seq(),
  helpUrl: Option[String] = None,
  helpText: Option[String] = None,
  schedule: Option[Schedule] = None)

//json formatter
object Step {
  implicit val formats = Json.format[Step]

  /**
   * Checks id, then name, then action type, and returns Left with the first failure's message;
   * StringUtils.isBlank treats null, empty and whitespace-only text as blank, so an id of "  "
   * fails first. Right(true) is the only success value.
   */
  def validate(step: Step): Either[String, Boolean] = {
    if (StringUtils.isBlank(step.id)) {
      Left("Step Id is invalid")
    }
    else if (StringUtils.isBlank(step.name)) {
      Left(s"Step name is invalid, step Id = ${step.id}")
    }
    else if (StringUtils.isBlank(step.action.actionType)) {
      Left(s"Invalid action type, step name = ${step.name}")
    }
    else Right(true)
  }
}
