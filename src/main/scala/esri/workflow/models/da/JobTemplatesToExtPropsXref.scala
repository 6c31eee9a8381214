/*
 * Links a job template to an extended property table by their ids, with the table's order for that
 * template. The record is read and written as JSON through workflowCustomFormat and has hit reader
 * and indexable instances.
 */
package esri.workflow.models.da

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import esri.workflow.da.featureLayer.{StandardHitReader, StandardIndexable}
import esri.workflow.utils.WorkflowCustomNaming
import play.api.libs.json._

object JobTemplatesToExtPropsXref {
  implicit val format: Format[JobTemplatesToExtPropsXref] = WorkflowCustomNaming.workflowCustomFormat(Jsonx.formatCaseClass[JobTemplatesToExtPropsXref])

  implicit object JobTemplatesToExtPropsXrefHitReader extends StandardHitReader[JobTemplatesToExtPropsXref]

  implicit object JobTemplatesToExtPropsXrefIndexable extends StandardIndexable[JobTemplatesToExtPropsXref]
}

/**
 * Each record pairs one table with one job template; nothing here stops the same pair from
 * appearing more than once.
 */
case class JobTemplatesToExtPropsXref(tableId: String,
                                      tableOrder: Int,
                                      jobTemplateId: String)
