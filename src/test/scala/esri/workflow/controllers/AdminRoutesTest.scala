package esri.workflow.controllers

import esri.workflow.{BehindLicence, WorkflowConstants}
import org.scalatest.funsuite.AnyFunSuite
import play.api.libs.json._

/** AdminController's jobs through router.Routes, behind the licence check. */
class AdminRoutesTest extends AnyFunSuite with BehindLicence {
  test("create a workflow item, upgrade it, delete it") {
    val (created, body) = call("POST", "/workflow/createWorkflowItem?itemName=Sales")
    assert(created == 200 && (body \ "success").as[Boolean], body)
    val itemId = (body \ "itemId").as[String]
    val schema = s"${WorkflowConstants.schemaBaseName}_$itemId"
    assert(BehindLicence.hosts.hostingStore.findService(schema).nonEmpty)
    assert((call("GET", s"/workflow/$itemId/lookups/priority")._2 \ "lookups" \\ "lookupName").map(_.as[String]).toSet == Set("Low", "Medium", "High"))

    assert(call("POST", s"/workflow/$itemId/upgrade") == (200, Json.obj("success" -> true)))
    assert(call("POST", s"/workflow/$itemId/upgrade", token = BehindLicence.signIn("worker"))._1 == 400)

    assert(call("DELETE", s"/workflow/$itemId") == (200, Json.obj("success" -> true)))
    assert(BehindLicence.hosts.hostingStore.findService(schema).isEmpty)
    assert(call("GET", s"/workflow/$itemId/lookups/priority")._1 != 200)
  }
}
