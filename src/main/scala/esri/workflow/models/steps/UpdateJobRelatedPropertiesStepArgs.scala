/*
 * Holds the step's configuration as read from its JSON arguments: prompt, mode, the field
 * identifiers to show or fill, optional default overrides and the comment flags.
 */
package esri.workflow.models.steps

import play.api.libs.json.{Format, Json}

/** Deserialized arguments for [[UpdateJobRelatedPropertiesStep]] */
case class UpdateJobRelatedPropertiesStepArgs(prompt: String,
                                              stepMode: StepMode,
                                              fieldProperties: Seq[String],
                                              defaultValues: Option[Seq[DefaultValueOverride]] = None,
                                              canComment: Option[Boolean] = None,
                                              commentRequired: Option[Boolean] = None)

/** Companion object for [[UpdateJobRelatedPropertiesStepArgs]] */
object UpdateJobRelatedPropertiesStepArgs {
  /**
   * Json.format reads and writes fields by name; missing Option fields read as None.
   */
  implicit val format: Format[UpdateJobRelatedPropertiesStepArgs] = Json.format[UpdateJobRelatedPropertiesStepArgs]
}
