/*
 * Links a role name to a group id and name, with a JSON format under the workflow naming rules and
 * a StandardIndexable instance used for indexing.
 */
package esri.workflow.models.da

import esri.workflow.da.featureLayer.StandardIndexable
import esri.workflow.utils.WorkflowCustomNaming
import play.api.libs.json.{Format, Json}

case class RoleGroup(roleName:String,groupId:String,groupName:String)
object RoleGroup {

	implicit val format:Format[RoleGroup] = WorkflowCustomNaming.workflowCustomFormat(Json.format[RoleGroup])

	implicit object RoleGroupIndexable extends StandardIndexable[RoleGroup]

}
