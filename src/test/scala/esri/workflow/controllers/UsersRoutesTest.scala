package esri.workflow.controllers

import esri.workflow.BehindLicence
import org.scalatest.funsuite.AnyFunSuite
import play.api.libs.json._

/** UsersController's jobs through router.Routes, behind the licence check. */
class UsersRoutesTest extends AnyFunSuite with BehindLicence {
  private lazy val item = s"/workflow/${BehindLicence.itemId}"

  test("workflow users, assignable users and groups, one user and the groups of a user") {
    val usernames = (path: String) => (call("GET", s"$item/$path")._2 \ "users" \\ "username").map(_.as[String]).toSet
    assert(usernames("users") == Set("admin", "worker"))
    assert(usernames("assignableUsers") == Set("admin", "worker"))

    val groups = (call("GET", s"$item/groups")._2 \ "groups").as[Seq[JsObject]]
    assert(groups.map(g => (g \ "id").as[String]).contains("g0workflowusers"))
    val assignable = (call("GET", s"$item/assignableGroups")._2 \ "groups").as[Seq[JsObject]]
    assert(assignable.nonEmpty && assignable.size == groups.size)

    val (status, worker) = call("GET", s"$item/users/worker")
    assert(status == 200 && (worker \ "username").as[String] == "worker" && (worker \ "fullName").as[String] == "Wes Worker")
    assert((worker \ "groups").as[Seq[String]] == Seq("g0workflowusers") && (worker \ "ownsGroups").as[Seq[String]].isEmpty)
    val admin = call("GET", s"$item/users/admin")._2
    assert((admin \ "roles").as[Seq[String]].contains("Workflow Administrator") && (admin \ "ownsGroups").as[Seq[String]].contains("g0workflowusers"))
    assert((call("GET", s"$item/users/nobody")._2 \ "fullName").as[String] == "Unknown User")
  }
}
