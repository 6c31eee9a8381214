package esri.workflow.models

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import esri.workflow.da.featureLayer.StandardIndexable
import esri.workflow.models.steps.{AllowedAction, AllowedActionSet}
import esri.workflow.utils.WorkflowCustomNaming
import play.api.libs.json._

//------------------------------------------------------------------------------
//
//  Step Info: It's [instance] flesh and blood details!
//
//------------------------------------------------------------------------------

/**
  * The running step (table) details. Each of these objects is the layer/table
  * info/details for the corresponding workflow step when the workflow step is
  * in the "running" state.
  *
  * @param allowedActions The list of allowed actions for this step.
  * @param details        Running step specific details.
  */
case class RunningStepDetails(allowedActions: AllowedActionSet,
                              details:        Option[String] = None)

/**
  * Companion object for the "running" step details.
  */
object RunningStepDetails {
  /**
   * The macro below needs this implicit to serialise the elements of AllowedActionSet. Being
   * private, it is not exported to callers.
   */
  private implicit val allowedActionsFormat = AllowedAction.format
  /**
   * A single wrapped Format handles both naming directions. Unlike JobProgressRecord, this uses
   * formatCaseClass, not the UseDefaults variant.
   */
  implicit val format: Format[RunningStepDetails] = WorkflowCustomNaming.workflowCustomFormat(Jsonx.formatCaseClass[RunningStepDetails])

  implicit object RunningStepDetailsIndexable extends StandardIndexable[RunningStepDetails]
}
