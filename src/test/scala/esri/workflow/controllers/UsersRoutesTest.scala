package esri.workflow.controllers

import esri.workflow.BehindLicence
import org.scalatest.funsuite.AnyFunSuite
import play.api.libs.json._

/** UsersController's jobs through router.Routes, behind the licence check. */
class UsersRoutesTest extends AnyFunSuite with BehindLicence {
  private lazy val item = s"/workflow/${BehindLicence.itemId}"

  test("workflow users, assignable users and groups, one user and the groups of a user") {
    val usernames = (path: String) => (call("GET", s"$item/$path")._2 \ "users" \\ "username").map(_.as[String]).toSet
    // workflow users are the members of the groups that hold a role: here the administrators' group the item was made with
    assert(usernames("users") == Set("admin"))
    assert(usernames("assignableUsers") == Set("admin"))

    // workflow groups are the portal groups that hold a role
    val groups = (path: String) => (call("GET", s"$item/$path")._2 \ "groups").as[Seq[JsObject]].map(g => (g \ "id").as[String])
    assert(groups("groups") == Seq(BehindLicence.adminGroupId) && groups("assignableGroups") == Seq(BehindLicence.adminGroupId))

    val (status, worker) = call("GET", s"$item/users/worker")
    assert(status == 200 && (worker \ "username").as[String] == "worker" && (worker \ "fullName").as[String] == "Wes Worker")
    assert((worker \ "groups").as[Seq[String]] == Seq("g0workflowusers") && (worker \ "groupsOwned").as[Seq[String]].isEmpty)
    val admin = call("GET", s"$item/users/admin")._2
    assert((admin \ "roles").as[Seq[String]].contains("Workflow Administrator") && Set("g0workflowusers", BehindLicence.adminGroupId).subsetOf((admin \ "groupsOwned").as[Seq[String]].toSet))
  }
}
