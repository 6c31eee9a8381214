/*
 * Legacy role model that also carries role groups, given a JSON format under the workflow naming
 * rules and a reader for search hits. Reading turns the privileges string into a list. Writing
 * goes through removeField with "groups" on the base formatter.
 */
package esri.workflow.models.da

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import esri.workflow.da.featureLayer.StandardHitReader
import esri.workflow.utils.WorkflowCustomNaming

case class DataStoreRoleDeprecated(roleName:String,
																description:Option[String] = None,
																privileges:Seq[String] = Seq(),
                                groups:Seq[RoleGroup] = Seq())
object DataStoreRoleDeprecated {

	import esri.workflow.utils.JsonHelpers._
	import play.api.libs.json._

	private val baseFormatter = Jsonx.formatCaseClass[DataStoreRoleDeprecated]
	/**
	 * Privileges arrive as a JSON string, so "[\"a\",\"b\"]" is parsed to an array before the
	 * macro formatter reads it. A missing field falls back to "[]", giving an empty Seq.
	 */
	private val customRead = (JsPath \ "privileges").json.
			update(JsPath.readWithDefault[String]("[]").map(input => Json.parse(input))) andThen baseFormatter
	private val customWrite = baseFormatter.removeField("groups")

	implicit val dataStoreFormat:Format[DataStoreRoleDeprecated] = WorkflowCustomNaming.workflowCustomFormat(OFormat(customRead,customWrite))

	implicit object RoleReader extends StandardHitReader[DataStoreRoleDeprecated]

}
