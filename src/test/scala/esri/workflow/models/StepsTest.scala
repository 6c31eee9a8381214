package esri.workflow.models

import esri.workflow.{BehindLicence, WorkflowJobs}
import org.scalatest.funsuite.AnyFunSuite
import play.api.libs.json._

import scala.collection.JavaConverters._

/** Steps that JobActionExecutor runs against the host stand-ins, each in a job of its own diagram, begun behind the licence check. */
class StepsTest extends AnyFunSuite with WorkflowJobs {
  private def path(next: String, expression: Option[String] = None) = Json.obj("nextStep" -> next, "points" -> Json.arr(), "ports" -> Json.arr(),
    "assignedType" -> "Unassigned", "notifications" -> Json.arr()) ++ expression.fold(Json.obj())(e => Json.obj("expression" -> e))
  /** A step that goes on to the next steps by itself once it has run */
  private def step(id: String, actionType: String, args: JsValue, paths: JsObject*) = Json.obj("id" -> id, "name" -> s"Step $id", "automatic" -> false,
    "proceedNext" -> true, "canSkip" -> false, "position" -> "0,0", "shape" -> 1, "action" -> Json.obj("actionType" -> actionType, "args" -> args), "paths" -> paths)
  private val end = BehindLicence.Bodies.step("end")
  /** A job of a new template whose first step s is this one, followed by end; its step s run */
  private def running(name: String, actionType: String, args: JsValue, more: Seq[JsObject] = Seq(end), paths: Seq[JsObject] = Seq(path("end")),
                      client: Option[Client] = None): String = {
    val id = create(template(name, step("s", actionType, args, paths: _*) +: more)).head
    client.foreach { c => c.send(Json.obj("msgType" -> "subscribe", "jobIds" -> Seq(id))); Thread.sleep(500) }
    assert(statuses(action(id, "Run", Seq("s"))) == Seq("Success"))
    id
  }
  private def output(jobId: String, stepId: String): JsValue = await(db.jobsDB.getJobProgressByStep(jobId, stepId)(ctx))
    .flatMap(_.stepOutput).headOption.map(Json.parse).getOrElse(JsNull)

  test("question: the client is asked over the WebSocket, its answer chooses the path by the return value") {
    val client = new Client
    try {
      val args = Json.obj("question" -> "Ready?", "questionResponses" -> Json.obj(
        "yes" -> Json.obj("displayName" -> "Yes", "value" -> 1, "order" -> 0), "no" -> Json.obj("displayName" -> "No", "value" -> 2, "order" -> 1)))
      val id = running("Question", "Question", args, Seq(end, BehindLicence.Bodies.step("redo")),
        Seq(path("end", Some("$retVal == 1")), path("redo", Some("$retVal == 2"))), Some(client))
      eventually(client.all.exists(m => (m \ "message" \ "question").asOpt[String].contains("Ready?")), client.all)
      client.send(Json.obj("msgType" -> "StepInformation", "message" -> Json.obj("jobId" -> id, "stepId" -> "s", "questionResponse" -> 2)))
      eventually(current(id) == Seq("redo"))
    } finally client.stop()
  }

  test("send email: GreenMail receives it from the item's SMTP settings") {
    val smtp = BehindLicence.hosts.smtp
    val settings = Seq("smtpServer" -> "localhost", "smtpPort" -> BehindLicence.hosts.smtpPort.toString, "smtpDefaultSenderEmail" -> "workflow@localhost")
    assert(call("POST", s"$item/settings", Some(Json.obj("settings" -> settings.map { case (k, v) => Json.obj("propName" -> k, "value" -> v) })))._1 == 200)
    val id = running("Email", "Email", Json.obj("to" -> Seq("crew@localhost"), "subject" -> "Inspection due", "body" -> "Please inspect"))
    assert(smtp.waitForIncomingEmail(20000, 1))
    val mail = smtp.getReceivedMessages.find(_.getSubject == "Inspection due").get
    assert(mail.getAllRecipients.map(_.toString).toSeq == Seq("crew@localhost") && mail.getFrom.head.toString == "workflow@localhost")
    eventually(current(id) == Seq("end"))
  }

  test("web request: a local URL answers, the step succeeds without outputs (advanced licence)") {
    val args = Json.obj("requestType" -> "GET", "baseUrl" -> s"${BehindLicence.hosts.portalUrl}/sharing/rest/portals/self",
      "queryParams" -> Seq(Json.obj("key" -> "f", "value" -> "json"), Json.obj("key" -> "token", "value" -> adminToken)),
      "outputValues" -> Seq(Json.obj("key" -> "org", "value" -> "$.id")))
    val id = running("Web request", "WebRequest", args)
    eventually(current(id) == Seq("end"))
    // the outputs are parsed only with an advanced licence, which the licence check refuses
    assert(output(id, "s") == Json.obj("returnValue" -> "S000001"))
  }

  test("create job: a child job of the step's template") {
    val childTemplate = template("Child", Seq(end))
    val id = running("Create job", "CreateJob", Json.obj("jobTemplateId" -> childTemplate, "createChild" -> true, "createDependency" -> false))
    eventually(current(id) == Seq("end"))
    val found = call("POST", s"$item/jobs/search", Some(Json.obj("q" -> s"parent_job = '$id'", "fields" -> Seq("job_template_id"), "start" -> 0, "num" -> 10)))._2
    assert((found \ "results").as[Seq[Seq[String]]] == Seq(Seq(childTemplate)), found)
  }
}
