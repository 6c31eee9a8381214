package esri.workflow

import java.util.Locale

import akka.stream.Materializer
import com.esri.arcgis.discovery.admin.SiteManager
import com.typesafe.config.ConfigFactory
import esri.workflow.controllers.AdminController
import esri.workflow.da.ConfigDB
import esri.workflow.da.featureLayer.{FeatureLayerFactory, RequestContext}
import esri.workflow.exceptions.{InvalidTokenException, WorkflowAccessException}
import esri.workflow.models.portal.{OrgInfo, Organization, PortalAdminClient, PortalContentClient}
import esri.workflow.stubs.hosts.{HostStandIns, TestHosts}
import esri.workflow.utils._
import javax.inject.Inject
import org.apache.commons.lang3.StringUtils
import play.api.cache.AsyncCacheApi
import play.api.http.HeaderNames
import play.api.inject.{bind, Binding}
import play.api.inject.guice.{GuiceApplicationBuilder, GuiceableModule}
import play.api.libs.json.Json.{arr, obj, parse}
import play.api.libs.json.{JsObject, JsValue}
import play.api.mvc._
import play.api.test._
import play.api.{Application, Mode}
import play.core.server.{AkkaHttpServer, ServerConfig}

import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext, Future}

/**
 * Where the tests begin: the program's own Guice application (conf/application.conf and its modules), served over HTTP
 * against the host stand-ins, with two bindings replaced so that authorized requests begin right after the licence line of
 * ActionUtils.isAuthorized: an ActionFactory whose authorized actions do so, and an ActionUtils whose isAuthorized does (the
 * notifications WebSocket and its actor call it themselves). LicensingUtils is left as it is in `app`, so the
 * advanced-licence checks still refuse there; `advanced` begins behind them too.
 */
object BehindLicence {
  /** play.api.test.Helpers without its browser runners (their Selenium classes are left out of the test dependencies) */
  object TestHelpers extends DefaultAwaitTimeout with ResultExtractors with RouteInvokers with Writeables with HeaderNames with play.api.http.Status
  import TestHelpers._

  /** What ActionUtils.isAuthorized does after its licence line. */
  def orgInfo(org: Organization, token: String)(implicit ec: ExecutionContext): Future[OrgInfo] = for {
    pi <- org.getPortalInfo(token)
    _ = if (!pi.user.userLicenseTypeExtensions.map(_.toLowerCase(Locale.US)).contains(WorkflowConstants.Licensing.UserLicenseTypeExtName))
      throw WorkflowAccessException("Not authorized. This resource requires a user type extension license.")
  } yield pi

  /** ActionUtils whose isAuthorized is what it does after its licence line */
  class Actions @Inject()(org: Organization, cache: AsyncCacheApi, client: PortalContentClient, configDB: ConfigDB, licensing: LicensingUtils,
    schemaUtils: SchemaUtils, ec: ExecutionContext) extends ActionUtils(org, cache, client, configDB, licensing, schemaUtils, ec) {
    override def isAuthorized(token: String): Future[OrgInfo] = orgInfo(org, token)(ec)
  }

  /** Test-only: the advanced-licence checks pass. The program's own LicensingUtils and the licence stand-in still refuse. */
  class AdvancedLicence @Inject()(siteManager: Option[SiteManager], buildInfo: WorkflowBuildInfo) extends LicensingUtils(siteManager, buildInfo) {
    override def hasAdvancedLicense(): Boolean = true
  }

  /** The token lookup of AuthorizedActionBase.validateToken. */
  def token[A](qToken: Option[String], actionUtils: ActionUtils, request: Request[A], checkFormBody: Boolean, checkBodyPath: Option[Seq[String]]): String = {
    val token = qToken
      .orElse(if (checkFormBody) actionUtils.getTokenFromFormData(request) else None)
      .orElse(actionUtils.getTokenFromHeaders(request.headers))
      .orElse(checkBodyPath.flatMap(actionUtils.getTokenFromBody(request, _)))
      .getOrElse(throw InvalidTokenException("Token Required"))
    if (StringUtils.isBlank(token)) throw InvalidTokenException("Token Required")
    token
  }

  class Authorized(actionUtils: ActionUtils, org: Organization)(qToken: Option[String], itemId: String,
    checkFormBody: Boolean = false, checkBodyPath: Option[Seq[String]] = None)(implicit cc: ControllerComponents)
    extends AuthorizedAction(actionUtils)(qToken, itemId, checkFormBody, checkBodyPath) {
    override def invokeBlock[A](request: Request[A], block: AuthorizedRequest[A] => Future[Result]): Future[Result] = for {
      o <- orgInfo(org, token(qToken, actionUtils, request, checkFormBody, checkBodyPath))
      _ <- checkItemAccess(actionUtils, itemId, o.token)
      _ <- itemSchemaIsCurrent(actionUtils, itemId, o.token)
      _ = actionUtils.getTaskInfoFromHeaders(request.headers)
      result <- block(AuthorizedRequest(request, itemId, o))
    } yield result
  }

  class AuthorizedNoItem(actionUtils: ActionUtils, org: Organization)(qToken: Option[String])(implicit cc: ControllerComponents)
    extends AuthorizedActionNoItem(actionUtils)(qToken) {
    override def invokeBlock[A](request: Request[A], block: AuthorizedRequestNoItem[A] => Future[Result]): Future[Result] =
      orgInfo(org, token(qToken, actionUtils, request, checkFormBody = false, None)).flatMap(o => block(AuthorizedRequestNoItem(request, o)))
  }

  class Factory @Inject()(privilegeActionFilter: PrivilegeActionFilter, actionUtils: ActionUtils, licenseUtils: LicensingUtils,
    org: Organization, executionContext: ExecutionContext, components: ControllerComponents)
    extends ActionFactory(privilegeActionFilter, actionUtils, licenseUtils, executionContext, components) {
    override val AuthorizedAction: (Option[String], String) => AuthorizedAction = new Authorized(actionUtils, org)(_, _)(cc)
    override def AuthorizedActionFormDataToken(itemId: String): AuthorizedAction =
      new Authorized(actionUtils, org)(None, itemId, checkFormBody = true)(cc)
    override def AuthorizedActionJsonBodyToken(qToken: Option[String], itemId: String, path: Seq[String]): AuthorizedAction =
      new Authorized(actionUtils, org)(qToken, itemId, checkBodyPath = Some(path))(cc)
    override def AuthorizedActionNoItem(qToken: Option[String]): AuthorizedActionNoItem = new AuthorizedNoItem(actionUtils, org)(qToken)(cc)
  }

  /** The port that `advanced` answers on: the portal stand-in's federated workflow server, which its scheduler calls */
  lazy val advancedPort: Int = TestHosts.freePort()

  /** Host stand-ins on test ports, and the program's applications pointed at them; started once for every suite. */
  lazy val hosts: HostStandIns = new HostStandIns(ConfigFactory.parseString(
    s"""${TestHosts.freePorts}, stubs.workflowServerUrl = "http://127.0.0.1:$advancedPort/workflow"""")
    .withFallback(ConfigFactory.load())).start()

  /** The application served on the port (a free one when 0) */
  private def served(port: Int, more: Binding[_]*): (Application, Int) = {
    val a = new GuiceApplicationBuilder().in(Mode.Prod)
      .configure("wmx.portalUrl" -> hosts.portalUrl, "wmx.hostingServer" -> hosts.hostingUrl, "wmx.webgisServerTrustKey" -> hosts.trustKey,
        "play.http.secret.key" -> "behind-the-licence-test-secret-of-32-bytes-or-more")
      .overrides(bind[ActionFactory].to[Factory], bind[ActionUtils].to[Actions]).overrides(more.map(GuiceableModule.fromPlayBinding): _*)
      .build()
    val server = AkkaHttpServer.fromApplication(a, ServerConfig(port = Some(port), address = "127.0.0.1", mode = Mode.Prod))
    sys.addShutdownHook { server.stop(); a.stop() }
    (a, server.httpPort.get)
  }

  lazy val (app: Application, port: Int) = { val s = served(0); sys.addShutdownHook(hosts.stop()); s }
  lazy val advanced: Application = served(advancedPort, bind[LicensingUtils].to[AdvancedLicence])._1

  def signIn(user: String): String = hosts.portal.signIn(user, s"$user.pass")

  private def await[T](f: Future[T]): T = Await.result(f, 2.minutes)
  private implicit def mat: Materializer = app.materializer

  /** A workflow item made by AdminController.createWorkflowItem, shared with the portal's workflow users group as an administrator would. */
  lazy val itemId: String = {
    val token = signIn("admin")
    val created = await(TestHelpers.call(app.injector.instanceOf[AdminController].createWorkflowItem("Tests", Some(token)), FakeRequest()))
    val id = (parse(contentAsString(Future.successful(created))) \ "itemId").asOpt[String]
      .getOrElse(throw new IllegalStateException(s"No workflow item: ${created.header.status}"))
    await(app.injector.instanceOf[PortalAdminClient].shareWorkflowItem("admin", id, "g0workflowusers")(token))
    id
  }

  /** The administrators' group that creating the item made */
  lazy val adminGroupId: String = await(app.injector.instanceOf[PortalContentClient].getWorkflowItemData(itemId, signIn("admin"))).groupId

  private def jobs = app.injector.instanceOf[FeatureLayerFactory].getFeatureLayer(RequestContext(signIn("admin"), itemId), WorkflowConstants.Tables.jobs)
  /** A job row of the given template, as job creation stores it. */
  def addJob(jobTemplateId: String, diagramId: String): Unit = {
    val added = await(jobs.addFeaturesRaw(arr(obj("attributes" -> obj(
      WorkflowConstants.Fields.jobId -> s"job-of-$jobTemplateId", WorkflowConstants.Fields.jobTemplateId -> jobTemplateId, "diagram" -> diagramId)))))
    require(added.forall(r => (r \ "success").asOpt[Boolean].contains(true)), added)
  }
  def removeJobs(jobTemplateId: String): Unit = await(jobs.deleteFeaturesByQuery(s"${WorkflowConstants.Fields.jobTemplateId} = '$jobTemplateId'"))

  /** Request bodies */
  object Bodies {
    def step(id: String, next: String*): JsObject = obj("id" -> id, "name" -> s"Step $id", "automatic" -> false, "proceedNext" -> false,
      "canSkip" -> false, "position" -> "0,0", "shape" -> 1, "action" -> obj("actionType" -> "Manual"), "paths" -> next.map(n => obj("nextStep" -> n,
        "points" -> arr(), "ports" -> arr(), "assignedType" -> "Unassigned", "notifications" -> arr())))
    def diagram(name: String, active: Boolean, steps: Seq[JsObject] = Seq(step("a", "b"), step("b")), sources: Seq[String] = Nil): JsObject =
      obj("diagramName" -> name, "active" -> active, "steps" -> steps, "annotations" -> arr(), "displayGrid" -> false,
        "dataSources" -> sources.map(n => obj("name" -> n, "url" -> s"http://localhost/$n", "sourceType" -> "FeatureService")))
    def jobTemplate(name: String, diagramId: String): JsObject = obj("jobTemplateName" -> name, "diagramId" -> diagramId, "diagramName" -> "d",
      "defaultPriorityName" -> "Medium", "state" -> "Active")
  }
}

/** Requests through router.Routes, as a client sends them. */
trait BehindLicence {
  import BehindLicence.TestHelpers._
  def app: Application = BehindLicence.app
  implicit def materializer: Materializer = app.materializer
  lazy val adminToken: String = BehindLicence.signIn("admin")

  /** Status and JSON body of a request with the token in the query ("" sends none) */
  def call(method: String, path: String, body: Option[JsValue] = None, token: String = adminToken): (Int, JsValue) = {
    val request = FakeRequest(method, if (token.isEmpty) path else s"$path${if (path.contains("?")) "&" else "?"}token=$token")
    val result = body.fold(route(app, request))(b => route(app, request.withJsonBody(b)))
      .getOrElse(throw new IllegalArgumentException(s"No route for $method $path"))
      // as the server does: a failed action goes to the program's error handler
      .recoverWith { case e => app.errorHandler.onServerError(request, e) }(app.actorSystem.dispatcher)
    val text = contentAsString(result)
    (status(result), if (text.isEmpty) obj() else parse(text))
  }
}
