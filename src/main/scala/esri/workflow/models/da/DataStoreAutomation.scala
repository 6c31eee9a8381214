/*
 * Holds a stored automation record, converts it to the REST summary type, and supplies the
 * implicit JSON format and the indexing and hit-reading instances for it.
 */
package esri.workflow.models.da

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import esri.workflow.da.featureLayer.{StandardHitReader, StandardIndexable}
import esri.workflow.models.rest.{AutomationBasic, AutomationType}
import esri.workflow.utils.WorkflowCustomNaming
import play.api.libs.json.Format

case class DataStoreAutomation(
   automationId: String,
   automationName: String,
   automationType: AutomationType,
   jobTemplateId: String,
   associatedId: String,
   createdBy: String
 ) {
  /**
   * Drops jobTemplateId and associatedId; the other four fields pass through unchanged.
   */
  def asRestAutomation(): AutomationBasic =  AutomationBasic(automationId, automationName, automationType, createdBy)
}

object DataStoreAutomation {
  /**
   * Lazy, so the macro-derived format is built and wrapped only on its first implicit use.
   */
  implicit lazy val format: Format[DataStoreAutomation] = WorkflowCustomNaming.workflowCustomFormat(Jsonx.formatCaseClass[DataStoreAutomation])
  implicit object DataStoreAutomationIndexable extends StandardIndexable[DataStoreAutomation]
  implicit object DataStoreAutomationHitReader extends StandardHitReader[DataStoreAutomation]
}
