package esri.workflow.controllers

import esri.workflow.stubs.hosts.TestHosts
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path, Paths}
import java.util.Locale

import com.typesafe.config.ConfigFactory
import esri.workflow.WorkflowConstants
import esri.workflow.WorkflowConstants.{Fields, Tables}
import esri.workflow.da.featureLayer.{FeatureLayerFactory, LayerType, RequestContext}
import esri.workflow.da.{ConfigDB, JobsDB}
import esri.workflow.exceptions.WorkflowAccessException
import esri.workflow.models.da.{DataLoader, DataStoreSettingValue, DataStoreSettings}
import esri.workflow.models.portal.{OrgInfo, Organization, PortalContentClient}
import esri.workflow.models.rest.JobComment
import esri.workflow.stubs.hosts.HostStandIns
import esri.workflow.utils._
import javax.inject.Inject
import org.scalatest.BeforeAndAfterAll
import org.scalatest.funsuite.AnyFunSuite
import play.api.Application
import play.api.inject.bind
import play.api.inject.guice.GuiceApplicationBuilder
import play.api.libs.json.{JsValue, Json}
import play.api.libs.typedmap.TypedMap
import play.api.mvc._
import play.api.mvc.request.{RemoteConnection, RequestFactory, RequestTarget}

import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext, Future}

/**
 * Begins right after the licence line of ActionUtils.isAuthorized, as AuthorizedActionNoItem does behind it: the
 * OrgInfo comes from the program's Organization, the user type extension is checked, then the block runs.
 */
class AfterLicenceActionFactory @Inject()(filter: PrivilegeActionFilter, utils: ActionUtils, licensing: LicensingUtils, org: Organization,
                                          executionContext: ExecutionContext, components: ControllerComponents)
  extends ActionFactory(filter, utils, licensing, executionContext, components) {

  private def orgInfo(token: String): Future[OrgInfo] = org.getPortalInfo(token).map { pi =>
    if (!pi.user.userLicenseTypeExtensions.map(_.toLowerCase(Locale.US)).contains(WorkflowConstants.Licensing.UserLicenseTypeExtName))
      throw WorkflowAccessException("Not authorized. This resource requires a user type extension license.")
    pi
  }

  override def AuthorizedActionNoItem(qToken: Option[String]): AuthorizedActionNoItem = new AuthorizedActionNoItem(utils)(qToken)(components) {
    override def invokeBlock[A](request: Request[A], block: AuthorizedRequestNoItem[A] => Future[Result]): Future[Result] =
      orgInfo(qToken.get).flatMap(o => block(AuthorizedRequestNoItem(request, o)))(executionContext)
  }
}

/** Creates, upgrades and deletes a workflow item through AdminController's routes, against the host stand-ins. */
class AdminControllerTest extends AnyFunSuite with BeforeAndAfterAll {
  private val trustKey = "admin-test-trust"
  private val hosts = new HostStandIns(ConfigFactory.parseString(
    s"${TestHosts.freePorts}, stubs.trustKey=$trustKey")
    .withFallback(ConfigFactory.load())).start()

  private val app: Application = new GuiceApplicationBuilder()
    .configure("wmx.portalUrl" -> hosts.portalUrl, "wmx.hostingServer" -> hosts.hostingUrl, "wmx.portalSecretKey" -> "secret",
      "wmx.webgisServerTrustKey" -> trustKey, "play.http.secret.key" -> "admin-controller-test-secret-of-32-bytes-or-more")
    .overrides(bind[ActionFactory].to[AfterLicenceActionFactory])
    .build()
  private implicit val ec: ExecutionContext = app.actorSystem.dispatcher
  private val routes = app.injector.instanceOf[router.Routes]
  private val token = hosts.portal.signIn("admin", "admin.pass")

  private def await[T](f: Future[T]): T = Await.result(f, 120.seconds)

  private def call(method: String, path: String, query: Map[String, String]): JsValue = {
    val q = query + ("token" -> token)
    val header = RequestFactory.plain.createRequestHeader(RemoteConnection("127.0.0.1", secure = false, None), method,
      RequestTarget(path + q.map { case (k, v) => s"$k=$v" }.mkString("?", "&", ""), path, q.map { case (k, v) => k -> Seq(v) }), "HTTP/1.1", Headers(), TypedMap.empty)
    val action = routes.routes(header).asInstanceOf[Action[AnyContent]]
    val result = await(action(Request(header, AnyContentAsEmpty)))
    val body = await(result.body.consumeData(app.materializer)).utf8String
    assert(result.header.status == 200, body)
    Json.parse(body)
  }

  override def afterAll(): Unit = {
    await(app.stop())
    hosts.stop()
  }

  private var itemId = ""
  private def ctx = RequestContext(token, itemId)
  private def schemaService = s"${WorkflowConstants.schemaBaseName}_$itemId"

  test("creating a workflow item leaves a schema whose layers ConfigDB and JobsDB read and write") {
    val created = call("POST", "/workflow/createWorkflowItem", Map("itemName" -> "Sales"))
    assert((created \ "success").as[Boolean])
    itemId = (created \ "itemId").as[String]

    val configDB = app.injector.instanceOf[ConfigDB]
    val jobsDB = app.injector.instanceOf[JobsDB]
    implicit val c: RequestContext = ctx
    assert(await(configDB.getSchemaVersion) == WorkflowConstants.requiredSchema.mkString("."))
    assert(await(configDB.getLookups(Fields.priorityLookupType)).map(_.lookupName).nonEmpty)
    assert(await(configDB.getLookups(DataLoader.statusLookupType)).map(_.lookupName).contains("New"))
    val groupId = await(app.injector.instanceOf[PortalContentClient].getWorkflowItemData(itemId, token)).groupId
    assert(await(configDB.getGroup(groupId)).roles.contains("Workflow Administrator"))
    await(configDB.updateSettings(DataStoreSettings(Seq(DataStoreSettingValue(WorkflowConstants.SystemSettings.smtpServer, Some("localhost"))))))
    assert(await(configDB.getSettings(ctx, useCache = false)).exists(s => s.propName == WorkflowConstants.SystemSettings.smtpServer && s.value.contains("localhost")))

    assert(await(jobsDB.addJobComment(JobComment("job1", "first comment"))))
    assert(await(jobsDB.getJobComments("job1")).map(_.comment) == Seq("first comment"))
    assert(await(app.injector.instanceOf[FeatureLayerFactory].getLocationLayerIds(ctx, forceReload = true)).size == WorkflowConstants.Layers.layerNameMap.size)
  }

  test("upgrading the workflow item runs the upgrade steps") {
    val upgradeFile = TestUpgrade.add()
    try {
      assert((call("POST", s"/workflow/$itemId/upgrade", Map()) \ "success").as[Boolean])
    } finally Files.deleteIfExists(upgradeFile)
    val factory = app.injector.instanceOf[FeatureLayerFactory]
    implicit val c: RequestContext = ctx
    assert(await(factory.getFeatureLayer(ctx, Tables.jobs).getFields).exists(_.name == "upgrade_note"))
    assert(await(app.injector.instanceOf[ConfigDB].getLookups("upgrade_test")).map(_.lookupName) == Seq("Added"))
    assert(await(factory.isEditorTrackingEnabled(ctx)))
    assert(await(factory.getFeatureLayerIds(ctx, Set(WorkflowConstants.Views.jobSearchExt), forceReload = true))(WorkflowConstants.Views.jobSearchExt) >= 0)
    assert(await(factory.getLocationLayerIds(ctx, forceReload = true)).size == WorkflowConstants.Layers.layerNameMap.size)
  }

  test("deleting the workflow item removes it") {
    assert((call("DELETE", s"/workflow/$itemId", Map()) \ "success").as[Boolean])
    assert(hosts.hostingStore.findService(schemaService).isEmpty)
    assert(hosts.hostingStore.findService(s"${WorkflowConstants.locationsViewBaseName}_$itemId").isEmpty)
    assert(scala.util.Try(await(app.injector.instanceOf[PortalContentClient].getItem(itemId, token))).isFailure)
  }
}

/** An upgrade file of the test's own, beside the schema's: it adds a field and a lookup type */
object TestUpgrade {
  def add(): Path = Files.write(Paths.get("conf", WorkflowConstants.UpgradeItem.schemaFolder, "zz_admin_controller_test.json"), Json.stringify(Json.obj(
    "tableUpgrades" -> Seq(Json.obj("name" -> Tables.jobs, "newFields" -> Seq(Json.obj("name" -> "upgrade_note", "type" -> "esriFieldTypeString")))),
    "tableDataUpdates" -> Json.obj(Tables.lookups -> Json.obj("addRows" -> Seq(Json.obj("lookupType" -> "upgrade_test", "lookupName" -> "Added", "value" -> 0)))))
  ).getBytes(StandardCharsets.UTF_8))
}
