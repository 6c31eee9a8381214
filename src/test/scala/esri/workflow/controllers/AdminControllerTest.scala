package esri.workflow.controllers

import java.io.FileOutputStream
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path, Paths}
import java.util.Locale
import java.util.zip.{ZipEntry, ZipOutputStream}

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
import esri.workflow.utils.arcgisClient.ArcGISClientProvider
import esri.workflow.utils.inject.{AGSProviders, ActorInjectionModule, FeatureLayerFactoryProvider, LocalDataProvider}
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
    s"stubs.portal.port=27080, stubs.hosting.port=27081, stubs.data.port=27082, stubs.h2.port=27092, stubs.smtp.port=27025, stubs.trustKey=$trustKey")
    .withFallback(ConfigFactory.load())).start()

  // The schema files come from the build (conf/schema); until they exist, minimal copies stand in for this test only.
  private val madeFiles = TestSchema.provide()

  private val app: Application = new GuiceApplicationBuilder()
    .configure("wmx.portalUrl" -> hosts.portalUrl, "wmx.hostingServer" -> hosts.hostingUrl, "wmx.portalSecretKey" -> "secret",
      "wmx.webgisServerTrustKey" -> trustKey, "play.http.secret.key" -> "admin-controller-test-secret-of-32-bytes-or-more",
      "play.modules.disabled" -> Seq("play.api.cache.caffeine.CaffeineCacheModule"))
    .bindings(new AGSProviders, new ActorInjectionModule, new FeatureLayerFactoryProvider, new ArcGISClientProvider, new LocalDataProvider)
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
    TestSchema.remove(madeFiles)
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
    val upgradeFile = TestSchema.addUpgradeFile()
    try {
      assert((call("POST", s"/workflow/$itemId/upgrade", Map()) \ "success").as[Boolean])
    } finally Files.deleteIfExists(upgradeFile)
    val factory = app.injector.instanceOf[FeatureLayerFactory]
    implicit val c: RequestContext = ctx
    assert(await(factory.getFeatureLayer(ctx, Tables.jobs).getFields).exists(_.name == "upgrade_note"))
    assert(await(app.injector.instanceOf[ConfigDB].getLookups("upgrade_test")).map(_.lookupName) == Seq("Added"))
    assert(await(factory.isEditorTrackingEnabled(ctx)))
    assert(await(factory.getLocationLayerIds(ctx, forceReload = true)).size == WorkflowConstants.Layers.layerNameMap.size)
  }

  test("deleting the workflow item removes it") {
    assert((call("DELETE", s"/workflow/$itemId", Map()) \ "success").as[Boolean])
    assert(hosts.hostingStore.findService(schemaService).isEmpty)
    assert(hosts.hostingStore.findService(s"${WorkflowConstants.locationsViewBaseName}_$itemId").isEmpty)
    assert(scala.util.Try(await(app.injector.instanceOf[PortalContentClient].getItem(itemId, token))).isFailure)
  }
}

/** The schema files the test needs, written where the program looks for them only when the build has none. */
object TestSchema {
  private val classes = Paths.get(getClass.getProtectionDomain.getCodeSource.getLocation.toURI)
  private val upgradeFolder = Paths.get("conf", WorkflowConstants.UpgradeItem.schemaFolder)

  private def editorFields = Seq("created_user" -> "esriFieldTypeString", "created_date" -> "esriFieldTypeDate",
    "last_edited_user" -> "esriFieldTypeString", "last_edited_date" -> "esriFieldTypeDate")

  private def table(id: Int, name: String, fields: (String, String)*): JsValue = Json.obj("id" -> id, "name" -> name, "type" -> "Table",
    "fields" -> (fields ++ editorFields).map { case (n, t) => Json.obj("name" -> n, "type" -> t, "length" -> (if (n == "privileges") 4000 else 255)) },
    "editFieldsInfo" -> Json.obj("creationDateField" -> "created_date", "creatorField" -> "created_user", "editDateField" -> "last_edited_date", "editorField" -> "last_edited_user"))

  private val s = "esriFieldTypeString"
  private def definition: JsValue = Json.obj("editorTrackingInfo" -> Json.obj("enableEditorTracking" -> false),
    "layers" -> Seq(Json.obj("id" -> 0, "name" -> WorkflowConstants.Layers.locations, "type" -> "Feature Layer", "geometryType" -> "esriGeometryPolygon",
      "fields" -> Seq(Json.obj("name" -> Fields.jobId, "type" -> s)))),
    "tables" -> Seq(
      table(1, Tables.jobs, Fields.jobId -> s, Fields.jobName -> s, Fields.jobStatus -> s, Fields.parentJob -> s, Fields.parentJobRefId -> s, "has_location" -> "esriFieldTypeSmallInteger"),
      table(2, Tables.settings, Fields.propName -> s, Fields.value -> s, Fields.encrypted -> "esriFieldTypeSmallInteger"),
      table(3, Tables.lookups, Fields.lookupType -> s, "lookup_name" -> s, Fields.value -> "esriFieldTypeInteger"),
      table(4, Tables.roles, Fields.roleName -> s, Fields.description -> s, "privileges" -> s),
      table(5, Tables.roleGroups, Fields.roleName -> s, Fields.groupId -> s, "group_name" -> s),
      table(6, Tables.jobComments, Fields.jobId -> s, "comment" -> s, "comment_id" -> s, "username" -> s, "last_modified" -> "esriFieldTypeDate"),
      table(7, Tables.jobTemplates, Fields.jobTemplateId -> s, Fields.defaultJobName -> s, Fields.defaultFinalStatus -> s, Fields.defaultStatus -> s)))

  private val locationView = "SELECT j.objectid, j.job_id, j.job_name, l.shape, l.shape_xmin, l.shape_ymin, l.shape_xmax, l.shape_ymax " +
    "FROM {schemaName}_jobs j JOIN {schemaName}_job_locations l ON j.job_id = l.job_id"
  private def views: String = (Seq(
    s"""{ name = "v_roles", sql = "SELECT r.objectid, r.role_name, r.description, r.privileges, g.group_id FROM {schemaName}_roles r JOIN {schemaName}_role_groups g ON r.role_name = g.role_name" }""") ++
    WorkflowConstants.Layers.layerNameMap.values.toSeq.sorted.map(v => s"""{ name = "$v", sql = "$locationView", layer = { type = "Feature Layer", geometryType = "esriGeometryPolygon" } }"""))
    .mkString("views = [\n", "\n", "\n]\n")

  /** Writes the schema files that are missing; returns what it wrote */
  def provide(): Seq[Path] = {
    val folder = classes.resolve(WorkflowConstants.CreateItem.schemaFolder)
    val viewsFile = folder.resolve("views.conf")
    val zipFile = folder.resolve("wmx_schema.gdb.zip")
    val made = Seq(viewsFile, zipFile).filterNot(f => getClass.getClassLoader.getResource(classes.relativize(f).toString.replace('\\', '/')) != null)
    made.foreach { f =>
      Files.createDirectories(f.getParent)
      if (f == viewsFile) Files.write(f, views.getBytes(StandardCharsets.UTF_8))
      else {
        val zip = new ZipOutputStream(new FileOutputStream(f.toFile))
        try { zip.putNextEntry(new ZipEntry("wmx_schema.json")); zip.write(Json.stringify(definition).getBytes(StandardCharsets.UTF_8)); zip.closeEntry() }
        finally zip.close()
      }
    }
    val upgradeMade = Iterator.iterate(upgradeFolder)(_.getParent).takeWhile(d => d != null && !Files.isDirectory(d)).toList
    Files.createDirectories(upgradeFolder)
    made ++ upgradeMade
  }

  /** An upgrade file that adds a field and a lookup type */
  def addUpgradeFile(): Path = Files.write(upgradeFolder.resolve("zz_admin_controller_test.json"), Json.stringify(Json.obj(
    "tableUpgrades" -> Seq(Json.obj("name" -> Tables.jobs, "newFields" -> Seq(Json.obj("name" -> "upgrade_note", "type" -> "esriFieldTypeString")))),
    "tableDataUpdates" -> Json.obj(Tables.lookups -> Json.obj("addRows" -> Seq(Json.obj("lookupType" -> "upgrade_test", "lookupName" -> "Added", "value" -> 0)))))
  ).getBytes(StandardCharsets.UTF_8))

  def remove(made: Seq[Path]): Unit = made.foreach(p => Files.deleteIfExists(p))
}
