/*
 * Exercises the survey webhook, scheduled automations and the web-request step action on the
 * application that BehindLicence.advanced builds, using the request and job helpers mixed in from
 * WorkflowJobs. Each test builds a template with the step helper, drives the routes with call, and
 * checks the results through job, current, the jobs database or the job history. The web-request
 * test starts a local JDK HttpServer for the step to call and stops it in a finally block. The
 * automation test counts the admin user's portal tasks directly to check that deleting an
 * automation also removes its task.
 */
package esri.workflow.controllers

import java.net.InetSocketAddress

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import esri.workflow.{BehindLicence, WorkflowJobs}
import org.scalatest.funsuite.AnyFunSuite
import play.api.Application
import play.api.libs.json._
import play.api.libs.ws.WSClient

/** The advanced-licence jobs through router.Routes, begun behind the advanced-licence checks too (BehindLicence.advanced). */
class AdvancedLicenceTest extends AnyFunSuite with WorkflowJobs {
  import BehindLicence.Bodies.step
  /**
   * Overriding app places these tests behind the advanced-licence checks. ApplicationRoutesTest
   * sends the same survey and automation routes to an application where they answer 403.
   */
  override def app: Application = BehindLicence.advanced

  test("the survey webhook creates a job of the template, with the body's token, linked to the survey record by its 1:1 table") {
    // The 1:1 table ties the survey layer to the template through featureServiceUniqueId
    // report_gid, which is also its only property, so the webhook's globalId is expected to land
    // in that property.
    val survey = Json.obj("tableName" -> "reports", "tableAlias" -> "Reports", "tableOrder" -> 0, "relationshipType" -> "OneToOne",
      "featureServiceProperties" -> Json.obj("itemId" -> "form1", "layerId" -> "0", "featureServiceUniqueId" -> "report_gid"),
      "extendedPropertyDefinitions" -> Seq(Json.obj("propertyName" -> "report_gid", "propertyAlias" -> "Record", "propertyOrder" -> 0,
        "dataType" -> "Unknown", "visible" -> true)))
    val templateId = template("Surveyed", Seq(step("a")), more = Json.obj("extendedPropertyTableDefinitions" -> Seq(survey)))
    val hook = Json.obj("eventType" -> "addData", "portalInfo" -> Json.obj("token" -> adminToken),
      "feature" -> Json.obj("result" -> Json.obj("globalId" -> "{0A1B}")), "surveyInfo" -> Json.obj("formItemId" -> "form1"))
    // The token is empty, so the hook body's portalInfo token is the only credential; the 200
    // shows that the route accepts it.
    val (status, body) = call("POST", s"$item/jobTemplates/$templateId/webhooks/survey123", Some(hook), token = "")
    assert(status == 200, body)
    // jobIds is a list, and only its first job is checked.
    val id = (body \ "jobIds").as[Seq[String]].head
    assert((job(id) \ "jobTemplateId").as[String] == templateId && current(id) == Seq("a"))
    val (read, stored) = call("GET", s"$item/jobs/$id?extProps=true")
    // With extProps=true, the \\ lookup collects every value below extendedProperties. Exactly one
    // value, the hook's globalId, must be there.
    assert(read == 200 && (stored \ "extendedProperties" \\ "value").map(_.as[String]) == Seq("{0A1B}"), stored)
  }

  test("automations: added with a portal task on their schedule, read back, disabled and deleted with their task") {
    val path = s"$item/jobTemplates/${template("With automations", Seq(step("a")))}/automations"
    // The schedule is day 2 of the week at 08:30. Below, it goes into details as a JSON string,
    // not as an object.
    val schedule = Json.obj("timeType" -> "DayOfWeek", "dayOfWeek" -> 2, "hour" -> 8, "minutes" -> 30)
    val (added, body) = call("POST", path, Some(Json.obj("adds" -> Seq(Json.obj("automationName" -> "Mondays", "automationType" -> "Scheduled",
      "enabled" -> true, "details" -> schedule.toString)))))
    assert(added == 200 && (body \ "success").as[Boolean], body)
    val id = (body \ "automationIds" \ 0).as[String]
    assert((call("GET", path)._2 \ "automations" \\ "automationId").map(_.as[String]) == Seq(id))
    // details is a def, so each use fetches the automation again; the check after the disable
    // depends on this fresh read.
    def details = call("GET", s"$path/$id")._2
    // The stored details may carry extra fields, so the parsed fields are intersected with the
    // schedule's, and all four sent fields must come back unchanged.
    assert((details \ "enabled").as[Boolean] && Json.parse((details \ "details").as[String]).as[JsObject].fields.toSet.intersect(schedule.fields.toSet) ==
      schedule.fields.toSet, details)

    assert(call("POST", path, Some(Json.obj("updates" -> Seq(Json.obj("automationId" -> id, "enabled" -> false)))))._1 == 200)
    assert(!(details \ "enabled").as[Boolean])
    // Counts the admin's tasks straight from the portal with the injected WSClient, outside the
    // workflow routes.
    def tasks = (await(app.injector.instanceOf[WSClient].url(s"${BehindLicence.hosts.portalUrl}/sharing/rest/community/users/admin/tasks")
      .withQueryStringParameters("f" -> "json", "token" -> adminToken).get()).json \ "tasks").as[Seq[JsValue]].size
    // The count is taken just before the delete, so the add above is already included; the delete
    // must leave exactly one task fewer.
    val before = tasks
    assert(call("POST", path, Some(Json.obj("deletes" -> Seq(id))))._1 == 200)
    assert((call("GET", path)._2 \ "automations").as[Seq[JsValue]].isEmpty && tasks == before - 1)
  }

  test("web request: the JSON response gives the outputs; a response cut short ends the step with an error") {
    // Port 0 lets the system pick a free port, which is read back through getAddress.
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/", (exchange: HttpExchange) => {
      // /cut answers {"count":  with no value, and its length matches the bytes sent, so the step
      // gets a complete reply that is not valid JSON; any other path answers {"count": 3}.
      val body = (if (exchange.getRequestURI.getPath == "/cut") "{\"count\": " else "{\"count\": 3}").getBytes("UTF-8")
      exchange.sendResponseHeaders(200, body.length); exchange.getResponseBody.write(body); exchange.close()
    })
    server.start()
    try {
      // Builds a template whose step s sends a GET to the local server and then proceeds to end,
      // runs s, waits for the job to reach end, and returns the job id.
      def ran(path: String): String = {
        val args = Json.obj("requestType" -> "GET", "baseUrl" -> s"http://127.0.0.1:${server.getAddress.getPort}/$path",
          "outputValues" -> Seq(Json.obj("key" -> "count", "value" -> "$.count")))
        val id = create(template(s"Web request $path", Seq(step("s", "end") ++ Json.obj("proceedNext" -> true,
          "action" -> Json.obj("actionType" -> "WebRequest", "args" -> args)), step("end")))).head
        // Run only starts the action, so Success does not yet say how the request went;
        // proceedNext lets the job reach end even for the truncated reply.
        assert(statuses(action(id, "Run", Seq("s"))) == Seq("Success"))
        eventually(current(id) == Seq("end"))
        id
      }
      // Reads step s's progress rows from the database and parses each stepOutput string. For
      // {"count": 3}, the first output value is the string 3.
      val outputs = await(db.jobsDB.getJobProgressByStep(ran("ok"), "s")(ctx)).flatMap(_.stepOutput).map(Json.parse)
      assert(outputs.flatMap(o => (o \ "outputs" \ 0 \ "value").asOpt[String]) == Seq("3"), outputs)
      val cut = ran("cut")
      // The truncated reply leaves exactly one result in the job history, F000001.
      assert((call("GET", s"$item/jobs/$cut/history")._2 \\ "result").map(_.as[String]) == Seq("F000001"))
    } finally server.stop(0)
  }
}
