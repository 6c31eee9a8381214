package esri.workflow.models.da

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import esri.workflow.da.featureLayer.{StandardHitReader, StandardIndexable}
import esri.workflow.models.rest.Role
import esri.workflow.utils.WorkflowCustomNaming

/**
  * This case class wraps the role attributes.
  *
  * @param roleName the name of the role
  * @param description an optional description
  * @param privileges the privileges associated with this role
  */
case class DataStoreRole(roleName:String,
											   description:Option[String] = None,
											   privileges:Seq[String] = Seq())

/**
	* The companion object handles DataStoreRole Json serialization and validation.  The macro takes care of
	* most of it but privileges are read from a Json string, defaulting to an empty list.
  */
object DataStoreRole {

	import play.api.libs.json._

	private val baseFormatter = Jsonx.formatCaseClass[DataStoreRole]
	/**
	 * Stored privileges are a JSON string such as "[\"a\",\"b\"]", so it is parsed into an array
	 * before the macro reads it. A missing field defaults to "[]" and gives an empty list. A
	 * string that is not valid JSON makes Json.parse throw rather than return a JsError.
	 */
	private val customRead = (JsPath \ "privileges").json.
			update(JsPath.readWithDefault[String]("[]").map(input => Json.parse(input))) andThen baseFormatter

	/**
		* Json.read/writes formatter for the DataStoreRole.
		*/
	implicit val dataStoreFormat:Format[DataStoreRole] = WorkflowCustomNaming.workflowCustomFormat(OFormat(customRead,baseFormatter))

	/**
		* Utility implicit to convert the DataStoreRole to a valid arcgis REST api Role object.
		* @param role the role to convert
		* @return
		*/
  implicit def asRestRole(role:DataStoreRole):Role = Role(Some(role.roleName),role.description,role.privileges)

	/**
		* Defines the Json conversion used when indexing this class.
		*/
	implicit object RoleIndexable extends StandardIndexable[DataStoreRole]

	/**
		* Defines the 'read' method for reading the class from a search hit.
		*/
	implicit object RoleReader extends StandardHitReader[DataStoreRole]

}
