/*
 * Bundles the settings of a data quality rules step into one value that converts to and from a
 * JSON object keyed by field name.
 */
package esri.workflow.models.steps.dataQualityRules

import play.api.libs.json._

case class DataQualityRulesArgs(evaluationTypes: Seq[EvaluationType],
                                selectedSources: Option[Seq[String]],
                                dataExtent: DataExtent,
                                versioningOption: VersioningOption,
                                isAsync: Boolean,
                                evaluateJobVersionOnly: Boolean)

object DataQualityRulesArgs{
  /**
   * The macro format reads a missing selectedSources as None, and each enum field must match one
   * entry name.
   */
  implicit val fmt: Format[DataQualityRulesArgs] = Json.format[DataQualityRulesArgs]
}
