/*
 * Each check sends an exception, a client status or an HTTP request through the real application
 * and compares the answer as one (status, JSON) pair. Server faults go straight to an ErrorHandler
 * built by hand, while the route checks go through `call`, which answers with a status and a JSON
 * body. The expected bodies are built with `error`, so the message and the exception's class name
 * must both match exactly. The user-type rule is also checked without routing, by calling the
 * filter's `invokeBlock` with a fixed user level.
 */
package esri.workflow.controllers

import java.util.concurrent.CompletionException

import esri.workflow.{BehindLicence, WorkflowConstants}
import esri.workflow.exceptions._
import esri.workflow.models.portal.{OrgInfo, User, UserLevel}
import esri.workflow.utils.{ActionFactory, AuthorizedRequest, ErrorHandler}
import org.scalatest.funsuite.AnyFunSuite
import play.api.http.HttpErrorHandler
import play.api.libs.json._
import play.api.mvc.{Result, Results}
import play.api.routing.Router
import play.api.test.FakeRequest
import esri.workflow.BehindLicence.TestHelpers._
import play.api.{Configuration, Environment, Mode, OptionalSourceMapper}

import scala.concurrent.Future

/** The rules the route jobs rest on: the error handler's status mapping, the privilege and user-type filters, and the
 * validation of job templates and diagrams. */
class RulesBehindLicenceTest extends AnyFunSuite with BehindLicence {
  import BehindLicence.Bodies._
  /**
   * Lazy, so the licensed item's id is read only when a test first builds a route.
   */
  private lazy val item = s"/workflow/${BehindLicence.itemId}"
  /**
   * Gives the body every refused request is expected to carry: a message plus the short class name
   * of the exception behind it.
   */
  private def error(message: String, kind: String) = Json.obj("error" -> Json.obj("message" -> message, "type" -> kind))

  test("ErrorHandler: access faults answer 403, bad requests 400, missing items 404, others 500 without details; client errors") {
    // Prod mode matters here: the last server case expects the message of an unexpected exception
    // to stay out of the body.
    val handler: HttpErrorHandler = new ErrorHandler(Environment.simple(mode = Mode.Prod), Configuration.reference, new OptionalSourceMapper(None), () => Router.empty)
    // Turns an asynchronous result into a (status, body) tuple, so each case is one equality.
    def answer(r: Future[Result]) = (status(r), contentAsJson(r))
    def server(t: Throwable) = answer(handler.onServerError(FakeRequest(), t))
    assert(server(WorkflowNotLicensedException("no licence")) == (403, error("no licence", "WorkflowNotLicensedException")))
    assert(server(InvalidArgumentException("bad")) == (400, error("bad", "InvalidArgumentException")))
    // Thrown straight at the handler, this exception answers 400; only the status is checked here.
    assert(server(InsufficientPrivilegesException("short"))._1 == 400)
    // The handler looks through the CompletionException to its cause, so the status and the body
    // come from MissingConfigItemException, not from the wrapper.
    assert(server(new CompletionException(MissingConfigItemException("gone"))) == (404, error("gone", "MissingConfigItemException")))
    // A known workflow exception that maps to 500 still shows its message and type.
    assert(server(InvalidDiagramException("odd")) == (500, error("odd", "InvalidDiagramException")))
    val (status500, unexpected) = server(new IllegalStateException("secret detail"))
    // An unknown exception answers 500 with its text hidden, but the body must still carry an
    // error id string.
    assert(status500 == 500 && !unexpected.toString.contains("secret detail") && (unexpected \ "error" \ "id").asOpt[String].nonEmpty)

    def client(code: Int) = answer(handler.onClientError(FakeRequest(), code, "given"))
    // For 404 and 403 the handler's fixed text replaces the given message "given".
    assert(client(404) == (404, Json.obj("error" -> Json.obj("message" -> "Resource or operation not found"))))
    assert(client(403) == (403, Json.obj("error" -> Json.obj("message" -> "Forbidden request"))))
    // 400 passes the given message through, and 409 keeps its own status.
    assert(client(400)._2 == Json.obj("error" -> Json.obj("message" -> "given")) && client(409)._1 == 409)
    // 302 is not a 4xx code, so the handler answers 500 instead of echoing it.
    assert(client(302) == (500, Json.obj("error" -> Json.obj("message" -> "Non-client status code passed as client error"))))
  }

  test("privilege and user-type filters: missing privileges and lower user types are refused with 403; no licence extension, no entry") {
    val worker = BehindLicence.signIn("worker")
    // Creating a job template requires any of the AdminAny privileges, and the message lists them
    // joined by ", ".
    assert(call("POST", s"$item/jobTemplates", Some(jobTemplate("Refused", "d1")), token = worker) ==
      (403, error(s"Missing Privilege(s): ${WorkflowConstants.Privileges.AdminAny.mkString(", ")}", "InsufficientPrivilegesException")))
    assert(call("POST", s"$item/roles/Any", Some(Json.obj()), token = worker)._2 ==
      error(s"Missing Privilege(s): ${WorkflowConstants.Privileges.AdminAdvanced}", "InsufficientPrivilegesException"))
    // The viewer fails on user type before any privilege check, with a WorkflowAccessException.
    assert(call("GET", s"$item/users", token = BehindLicence.signIn("viewer")) ==
      (403, error("Not authorized. This resource requires a user type extension license.", "WorkflowAccessException")))

    val factory = app.injector.instanceOf[ActionFactory]
    // Runs RestrictedUTAction(min) directly on a request whose user has the given level; the block
    // always answers Ok, so a 200 means the filter let it through.
    def asLevel(level: UserLevel, min: UserLevel) = await(factory.RestrictedUTAction(min).invokeBlock(
      AuthorizedRequest(FakeRequest(), BehindLicence.itemId, OrgInfo("standinorg", User("someone", "Some One", userLevel = level))),
      (_: AuthorizedRequest[_]) => Future.successful(Results.Ok)))
    // Trace: a Level11 user against minimum Level11 passes, and a Level2 user against minimum
    // Level11 also passes.
    assert(asLevel(UserLevel.Level11, UserLevel.Level11).header.status == 200 && asLevel(UserLevel.Level2, UserLevel.Level11).header.status == 200)
    // The reverse, a Level11 user against minimum Level2, is refused, and the message names the
    // username.
    val refused = asLevel(UserLevel.Level11, UserLevel.Level2)
    assert(refused.header.status == 403 && contentAsJson(Future.successful(refused)) ==
      error("someone's user type is not compatible with this resource or operation", "InsufficientPrivilegesException"))
  }

  test("job template validation: a blank name, an id of the wrong length and a missing field are refused") {
    // A name made only of a space counts as invalid.
    assert(call("POST", s"$item/jobTemplates", Some(jobTemplate(" ", "d1"))) == (400, error("Job template name is invalid", "InvalidArgumentException")))
    // "abc" has the wrong length for a template id.
    assert(call("POST", s"$item/jobTemplates", Some(jobTemplate("Short id", "d1") + ("jobTemplateId" -> JsString("abc")))) ==
      (400, error(s"Job template id expected to be ${WorkflowConstants.EXPECTED_ID_LENGTH} characters", "InvalidArgumentException")))
    // Without diagramId the request is refused; only the 400 is checked.
    assert(call("POST", s"$item/jobTemplates", Some(jobTemplate("No diagram", "d1") - "diagramId"))._1 == 400)
    // The template does not exist, yet the answer is the name error, so the name check runs before
    // any lookup.
    assert(call("POST", s"$item/jobTemplates/nosuchtemplate/update", Some(jobTemplate("", "d1")))._2 == error("Job template name is invalid", "InvalidArgumentException"))
  }

  test("diagram validation: name, first step of an active diagram, steps, duplicate data sources, versions") {
    def create(body: JsObject) = call("POST", s"$item/diagrams", Some(body))
    assert(create(diagram("", active = true)) == (400, error("Diagram name is invalid", "InvalidArgumentException")))
    // Each step has an incoming path, so no step can be the first one.
    val loop = Seq(step("a", "b"), step("b", "a"))
    assert(create(diagram("Loop", active = true, loop)) == (400, error("Diagram does not have a valid first step", "InvalidArgumentException")))
    // The same loop is accepted when the diagram is not active.
    assert(create(diagram("Loop draft", active = false, loop))._1 == 200)
    // The message cites the step by id ("b").
    assert(create(diagram("Unnamed step", active = true, Seq(step("a", "b"), step("b") + ("name" -> JsString(""))))) ==
      (400, error("Step name is invalid, step Id = b", "InvalidArgumentException")))
    // A blank action type is refused, and this message cites the step by its name, "Step b".
    assert(create(diagram("No action", active = true, Seq(step("a", "b"), step("b") + ("action" -> Json.obj("actionType" -> " ")))))._2 ==
      error("Invalid action type, step name = Step b", "InvalidArgumentException"))
    // "Parcels" and "PARCELS" count as duplicates, so source names are compared without case.
    assert(create(diagram("Sources", active = true, sources = Seq("Parcels", "PARCELS"))) ==
      (400, error("Data Sources contain duplicate source names", "InvalidArgumentException")))
    // A version that is not a number is refused with a 400.
    assert(call("GET", s"$item/diagrams/d1/x") == (400, error("Diagram version x is invalid", "InvalidArgumentException")))
    // Updating an unknown diagram answers 500, following the handler's mapping for
    // InvalidDiagramException.
    assert(call("POST", s"$item/diagrams/nosuchdiagram/update", Some(Json.obj("diagram" -> diagram("Gone", active = true)))) ==
      (500, error("Diagram nosuchdiagram was not found", "InvalidDiagramException")))
  }

  /**
   * Blocks the test thread for at most one minute.
   */
  private def await[T](f: Future[T]): T = scala.concurrent.Await.result(f, scala.concurrent.duration.Duration(1, "minute"))
}
