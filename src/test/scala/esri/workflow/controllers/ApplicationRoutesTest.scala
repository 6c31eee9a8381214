package esri.workflow.controllers

import esri.workflow.BehindLicence
import org.scalatest.funsuite.AnyFunSuite
import play.api.libs.json._

/** The survey webhook, the health check and the status, through router.Routes, behind the licence check. */
class ApplicationRoutesTest extends AnyFunSuite with BehindLicence {
  test("the survey webhook stops at its advanced-licence check; the health check and status answer") {
    val hook = Json.obj("eventType" -> "addData", "portalInfo" -> Json.obj("token" -> adminToken))
    val (status, error) = call("POST", s"/workflow/${BehindLicence.itemId}/jobTemplates/jt1/webhooks/survey123", Some(hook), token = "")
    assert(status == 403 && (error \ "error" \ "message").as[String].endsWith("Advanced role") &&
      (error \ "error" \ "type").as[String] == "WorkflowNotLicensedException")

    assert(call("GET", "/workflow/healthCheck", token = "") == (200, Json.obj("success" -> true)))
    assert(call("GET", "/workflow/checkStatus") == (200, Json.obj("success" -> true, "hasAdvancedLicense" -> false)))
  }
}
