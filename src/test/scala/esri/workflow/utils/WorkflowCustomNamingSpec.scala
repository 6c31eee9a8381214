/*
 * Checks the field names used when a role group or attachment information is kept as feature
 * attributes. The names are snake_case, with the attachment's file name under att_name.
 */
package esri.workflow.utils

import esri.workflow.WorkflowConstants.FeatureLayerProperties
import esri.workflow.models.da.{AttachmentInfo, RoleGroup}
import org.scalatest.funsuite.AnyFunSuite
import play.api.libs.json._

class WorkflowCustomNamingSpec extends AnyFunSuite {

  test("a role group is stored under snake_case names and read back from them") {
    val roleGroup = RoleGroup("Workflow Admin", "g1", "Admins")
    // RoleGroupIndexable.json gives a whole feature, and the role group's fields sit inside its
    // attributes object.
    val feature = RoleGroup.RoleGroupIndexable.json(roleGroup)
    val attributes = (feature \ FeatureLayerProperties.Attributes).as[JsObject]

    assert(attributes == Json.obj("role_name" -> "Workflow Admin", "group_id" -> "g1", "group_name" -> "Admins"))
    // Reading the attributes back gives an equal RoleGroup, so the writer and the reader agree on
    // the names.
    assert(attributes.as[RoleGroup] == roleGroup)
  }

  test("attachment metadata is read from the stored attachment names") {
    val stored = Json.obj("globalId" -> "{A1}", "content_type" -> "text/plain", "att_name" -> "notes.txt",
      "data_size" -> 12, "url" -> "http://localhost/a/1")

    // globalId stays camelCase while the other fields are snake_case, and data_size 12 is read as
    // a Long.
    assert(stored.as[AttachmentInfo] == AttachmentInfo("{A1}", "text/plain", "notes.txt", 12L, "http://localhost/a/1"))
  }
}
