/*
 * Picks the validation for each job type by overload and hands back that type's companion result
 * unchanged, as an Either.
 */
package esri.workflow.models.rest

import esri.workflow.models.da.DataStoreJob
import esri.workflow.models.rest.diagram.WorkflowDiagram

class Validator {

  def validate(job: Job): Either[String, Boolean] = {
    Job.validate(job)
  }

  def validate(job: DataStoreJob): Either[String, Boolean] = {
    DataStoreJob.validate(job)
  }

  def validate(diagram: WorkflowDiagram): Either[String, Boolean] = {
    ???
  }
}
