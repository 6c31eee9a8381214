/*
 * Arguments of the update-job-properties step: the prompt, the field identifiers to edit, optional
 * default overrides matched to those identifiers by position, and optional comment flags.
 */
package esri.workflow.models.steps

import play.api.libs.json.{Format, Json}

case class UpdateJobPropertiesStepArgs(prompt: String,
                                       fieldProperties: Seq[String],
                                       defaultValues: Option[Seq[DefaultValueOverride]] = None,
                                       canComment: Option[Boolean] = None,
                                       commentRequired: Option[Boolean] = None)

object UpdateJobPropertiesStepArgs {
  implicit val format: Format[UpdateJobPropertiesStepArgs] = Json.format[UpdateJobPropertiesStepArgs]
}
