/*
 * Checks that, without the advanced licence, the survey webhook and automation routes answer 403
 * with their licence errors, while the health check and status routes answer 200.
 */
package esri.workflow.controllers

import esri.workflow.BehindLicence
import org.scalatest.funsuite.AnyFunSuite
import play.api.libs.json._

/** The health check, the status, and the advanced-licence jobs that the program refuses, through router.Routes, behind the
 * licence check. */
class ApplicationRoutesTest extends AnyFunSuite with BehindLicence {
  test("the survey webhook and automations stop at their advanced-licence checks; the health check and status answer") {
    val hook = Json.obj("eventType" -> "addData", "portalInfo" -> Json.obj("token" -> adminToken))
    // As in AdvancedLicenceTest, the token is empty and only the hook body carries one. The
    // refusal must be a 403 of type WorkflowNotLicensedException.
    val (status, error) = call("POST", s"/workflow/${BehindLicence.itemId}/jobTemplates/jt1/webhooks/survey123", Some(hook), token = "")
    assert(status == 403 && (error \ "error" \ "message").as[String].endsWith("Advanced role") &&
      (error \ "error" \ "type").as[String] == "WorkflowNotLicensedException")
    val (refused, automations) = call("GET", s"/workflow/${BehindLicence.itemId}/jobTemplates/jt1/automations")
    assert(refused == 403 && (automations \ "error" \ "message").as[String].contains("Advanced license required"), automations)

    // healthCheck answers without a token, and checkStatus reports hasAdvancedLicense false.
    assert(call("GET", "/workflow/healthCheck", token = "") == (200, Json.obj("success" -> true)))
    assert(call("GET", "/workflow/checkStatus") == (200, Json.obj("success" -> true, "hasAdvancedLicense" -> false)))
  }
}
