package esri.workflow.models

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import esri.workflow.actors.MessageType
import esri.workflow.da.featureLayer.StandardIndexable
import esri.workflow.utils.WorkflowCustomNaming
import play.api.libs.json._

//------------------------------------------------------------------------------
//
//  Step Info: It's [instance] flesh and blood details!
//
//------------------------------------------------------------------------------

/**
  * The stopped step (table) details. Each of these objects is the layer/table
  * info/details for the corresponding workflow step when the workflow step is
  * in the "stopped" state.
  *
  * @param detailType The type of stop that occurred.
  * @param msgCode    The message code, if applicable.
  * @param details    The details of the stopped step.
  */
case class StoppedStepDetails(detailType: MessageType,
                              msgCode:    Option[String],
                              details:    Option[String] = None)

/**
  * Companion object for the "stopped" step details.
  */
object StoppedStepDetails {
  /**
   * The macro needs an implicit Format[MessageType] in scope for detailType. msgCode has no
   * default, while details defaults to None.
   */
  implicit val format: Format[StoppedStepDetails] = WorkflowCustomNaming.workflowCustomFormat(Jsonx.formatCaseClass[StoppedStepDetails])

  implicit object StoppedStepDetailsIndexable extends StandardIndexable[StoppedStepDetails]
}
