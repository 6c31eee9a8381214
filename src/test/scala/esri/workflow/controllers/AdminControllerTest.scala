/*
 * Runs three tests over one workflow item in order: creation stores its id in itemId, and upgrade
 * and deletion use it, so run alone they get an empty id. Creation is checked by reading and
 * writing the new schema through ConfigDB and JobsDB; upgrade removes a field from the job
 * templates table through the admin definition and checks that the route restores it and refuses a
 * non-administrator; deletion checks that the hosting store and portal no longer hold it.
 */
package esri.workflow.controllers

import esri.workflow.{BehindLicence, WorkflowConstants}
import esri.workflow.WorkflowConstants.{Fields, Tables}
import esri.workflow.da.featureLayer.{FeatureLayerFactory, RequestContext}
import esri.workflow.da.{ConfigDB, JobsDB}
import esri.workflow.models.da.{DataLoader, DataStoreSettingValue, DataStoreSettings}
import esri.workflow.models.portal.PortalContentClient
import esri.workflow.models.rest.JobComment
import org.scalatest.funsuite.AnyFunSuite
import play.api.libs.json.Json

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

/** Creates, upgrades and deletes a workflow item through AdminController's routes, behind the licence check. */
class AdminControllerTest extends AnyFunSuite with BehindLicence {
  private def hosts = BehindLicence.hosts
  private def await[T](f: Future[T]): T = Await.result(f, 120.seconds)

  /**
   * Empty until the first test sets it.
   */
  private var itemId = ""
  /**
   * A def, so each call sees the current itemId.
   */
  private def ctx = RequestContext(adminToken, itemId)
  /**
   * The schema's service name, the base name joined to the item id with an underscore.
   */
  private def schemaService = s"${WorkflowConstants.schemaBaseName}_$itemId"

  test("creating a workflow item leaves a schema whose layers ConfigDB and JobsDB read and write") {
    val (status, created) = call("POST", "/workflow/createWorkflowItem?itemName=Sales")
    assert(status == 200 && (created \ "success").as[Boolean], created)
    itemId = (created \ "itemId").as[String]

    val configDB = app.injector.instanceOf[ConfigDB]
    val jobsDB = app.injector.instanceOf[JobsDB]
    implicit val c: RequestContext = ctx
    // The stored version must equal the required schema parts joined with dots.
    assert(await(configDB.getSchemaVersion) == WorkflowConstants.requiredSchema.mkString("."))
    assert(await(configDB.getLookups(Fields.priorityLookupType)).map(_.lookupName).nonEmpty)
    assert(await(configDB.getLookups(DataLoader.statusLookupType)).map(_.lookupName).contains("New"))
    val groupId = await(app.injector.instanceOf[PortalContentClient].getWorkflowItemData(itemId, adminToken)).groupId
    assert(await(configDB.getGroup(groupId)).roles.contains("Workflow Administrator"))
    await(configDB.updateSettings(DataStoreSettings(Seq(DataStoreSettingValue(WorkflowConstants.SystemSettings.smtpServer, Some("localhost"))))))
    // useCache = false makes the read come from the settings table rather than a cached copy.
    assert(await(configDB.getSettings(ctx, useCache = false)).exists(s => s.propName == WorkflowConstants.SystemSettings.smtpServer && s.value.contains("localhost")))

    // A comment on job1 is written and read back though no such job was created.
    assert(await(jobsDB.addJobComment(JobComment("job1", "first comment"))))
    assert(await(jobsDB.getJobComments("job1")).map(_.comment) == Seq("first comment"))
    // One location layer id for each entry of layerNameMap.
    assert(await(app.injector.instanceOf[FeatureLayerFactory].getLocationLayerIds(ctx, forceReload = true)).size == WorkflowConstants.Layers.layerNameMap.size)
  }

  test("upgrading the workflow item runs the upgrade steps, for its administrators only") {
    // A worker's token is refused with 400.
    assert(call("POST", s"/workflow/$itemId/upgrade", token = BehindLicence.signIn("worker"))._1 == 400)
    // the item as an older schema left it: its job templates table lacks a field that the upgrade adds
    val factory = app.injector.instanceOf[FeatureLayerFactory]
    implicit val c: RequestContext = ctx
    def templateFields = await(factory.getFeatureLayer(ctx, Tables.jobTemplates).getFields).map(_.name)
    // forceReload fetches the current layer id of the job templates table.
    val templatesId = await(factory.getFeatureLayerIds(ctx, Set(Tables.jobTemplates), forceReload = true))(Tables.jobTemplates)
    await(factory.getAdminFeatureLayer(ctx, Some(templatesId)).deleteFromDefinition(Json.obj("fields" -> Seq(Json.obj("name" -> Fields.defaultStatus))).toString))
    assert(!templateFields.contains(Fields.defaultStatus))
    // The whole answer must be exactly status 200 with success true.
    assert(call("POST", s"/workflow/$itemId/upgrade") == (200, Json.obj("success" -> true)))
    assert(templateFields.contains(Fields.defaultStatus))
    assert(await(factory.isEditorTrackingEnabled(ctx)))
    // A found id is zero or more, so this shows the upgrade left the extended job search view in
    // place.
    assert(await(factory.getFeatureLayerIds(ctx, Set(WorkflowConstants.Views.jobSearchExt), forceReload = true))(WorkflowConstants.Views.jobSearchExt) >= 0)
    assert(await(factory.getLocationLayerIds(ctx, forceReload = true)).size == WorkflowConstants.Layers.layerNameMap.size)
  }

  test("deleting the workflow item removes it") {
    assert(call("DELETE", s"/workflow/$itemId") == (200, Json.obj("success" -> true)))
    assert(hosts.hostingStore.findService(schemaService).isEmpty)
    assert(hosts.hostingStore.findService(s"${WorkflowConstants.locationsViewBaseName}_$itemId").isEmpty)
    // Any failure fetching the item, wrapped by Try, is taken to mean it is gone.
    assert(scala.util.Try(await(app.injector.instanceOf[PortalContentClient].getItem(itemId, adminToken))).isFailure)
  }
}
