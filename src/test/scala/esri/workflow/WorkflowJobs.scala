package esri.workflow

import java.util.concurrent.ConcurrentLinkedQueue

import akka.http.scaladsl.Http
import akka.http.scaladsl.model.StatusCodes
import akka.http.scaladsl.model.ws.{Message, TextMessage, WebSocketRequest}
import akka.stream.OverflowStrategy
import akka.stream.scaladsl.{Flow, Keep, Sink, Source}
import esri.workflow.controllers.AdminController
import esri.workflow.da.Database
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.models.JobCreator
import esri.workflow.models.portal.{OrgInfo, Organization, PortalAdminClient, PortalContentClient}
import play.api.libs.json._
import play.api.test.FakeRequest

import scala.collection.JavaConverters._
import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext, Future}

object WorkflowJobs {
  import BehindLicence.TestHelpers._
  private def await[T](f: Future[T]): T = Await.result(f, 2.minutes)

  /** A workflow item of the jobs and steps suites (so that what they store leaves the other suites' item as it is), made
   * and shared as BehindLicence.itemId is */
  lazy val itemId: String = {
    val token = BehindLicence.signIn("admin")
    implicit val mat: akka.stream.Materializer = BehindLicence.app.materializer
    val created = call(BehindLicence.app.injector.instanceOf[AdminController].createWorkflowItem("Jobs", Some(token)), FakeRequest())
    val id = (contentAsJson(created) \ "itemId").as[String]
    await(BehindLicence.app.injector.instanceOf[PortalAdminClient].shareWorkflowItem("admin", id, "g0workflowusers")(token))
    id
  }
  /** The administrators' group that creating the item made */
  lazy val adminGroupId: String =
    await(BehindLicence.app.injector.instanceOf[PortalContentClient].getWorkflowItemData(itemId, BehindLicence.signIn("admin"))).groupId
}

/** Jobs behind the licence check: jobs that JobCreator makes from a template, as the CreateJob step and the survey webhook make
 * them, their actions through router.Routes, and a client of the notifications WebSocket. */
trait WorkflowJobs extends BehindLicence {
  import BehindLicence.Bodies._
  lazy val item = s"/workflow/${WorkflowJobs.itemId}"
  implicit def ec: ExecutionContext = app.actorSystem.dispatcher
  def await[T](f: Future[T]): T = Await.result(f, 1.minute)
  lazy val ctx: RequestContext = RequestContext(adminToken, WorkflowJobs.itemId)
  lazy val orgInfo: OrgInfo = await(BehindLicence.orgInfo(app.injector.instanceOf[Organization], adminToken))
  lazy val db: Database = app.injector.instanceOf[Database]
  val mine: JsObject = Json.obj("assignedType" -> "User", "assignedTo" -> "admin")

  /** A template over a new active diagram of these steps; gives its id */
  def template(name: String, steps: Seq[JsObject], sources: Seq[JsObject] = Nil, more: JsObject = Json.obj()): String = {
    val diagramId = (call("POST", s"$item/diagrams", Some(diagram(name, active = true, steps) + ("dataSources" -> Json.toJson(sources))))._2 \ "diagramId").as[String]
    val (status, body) = call("POST", s"$item/jobTemplates", Some(jobTemplate(name, diagramId) ++ more))
    assert(status == 200, body)
    (body \ "jobTemplateId").as[String]
  }
  def create(templateId: String, n: Int = 1, overrides: JsObject = mine): Seq[String] = await(for {
    template <- db.configDB.getJobTemplate(templateId)(ctx)
    created <- app.injector.instanceOf[JobCreator].createJobs(template, n, overrides, orgInfo)(ctx)
  } yield created.jobIds)

  def job(id: String, query: String = ""): JsValue = call("GET", s"$item/jobs/$id$query")._2
  def current(id: String): Seq[String] = (job(id) \ "currentSteps" \\ "stepId").map(_.as[String])
  def action(id: String, kind: String, steps: Seq[String], more: JsObject = Json.obj()): (Int, JsValue) =
    call("POST", s"$item/jobs/$id/action", Some(Json.obj("type" -> kind, "stepIds" -> steps) ++ more))
  def statuses(answer: (Int, JsValue)): Seq[String] = (answer._2 \ "stepResponses" \\ "status").map(_.as[String])
  def eventually(check: => Boolean, clue: => Any = ""): Unit =
    assert(Iterator.iterate(0)(_ + 1).take(150).exists { _ => check || { Thread.sleep(100); false } }, clue)

  /** A client of the item's notification WebSocket, connected through its route as the web app connects: what it receives,
   * and what it sends with its token */
  class Client {
    val received = new ConcurrentLinkedQueue[JsValue]()
    private val (upgraded, outgoing) = Http()(app.actorSystem).singleWebSocketRequest(
      WebSocketRequest(s"ws://127.0.0.1:${BehindLicence.port}${item}/notifications?token=$adminToken"),
      Flow.fromSinkAndSourceMat(Sink.foreach[Message] {
        case m: TextMessage => m.textStream.runFold("")(_ + _).foreach(t => received.add(Json.parse(t)))
        case _ =>
      }, Source.queue[Message](16, OverflowStrategy.fail))(Keep.right))
    assert(await(upgraded).response.status == StatusCodes.SwitchingProtocols)
    eventually(all.exists(m => (m \ "connected").asOpt[Boolean].contains(true)), all)
    def send(json: JsObject): Unit = await(outgoing.offer(TextMessage(Json.stringify(json + ("token" -> JsString(adminToken))))))
    def all: Seq[JsValue] = received.asScala.toSeq
    def stop(): Unit = outgoing.complete()
  }
}
