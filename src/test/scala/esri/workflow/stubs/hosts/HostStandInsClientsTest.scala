package esri.workflow.stubs.hosts

import java.nio.charset.StandardCharsets
import java.util.UUID

import akka.actor.{ActorSystem, Props}
import akka.stream.Materializer
import akka.stream.scaladsl.{Sink, Source}
import akka.util.ByteString
import com.github.benmanes.caffeine.cache.{AsyncCache, Caffeine}
import com.typesafe.config.ConfigFactory
import esri.workflow.WorkflowConstants
import esri.workflow.da.featureLayer.{Attachment, FeatureLayer, FeatureLayerFactoryImpl, SecurityInfo, HostingServerUrlProvider, Indexable, QueryOptions, RequestContext}
import esri.workflow.da.jdbc.{JdbcClient, PooledDBFactoryImpl}
import esri.workflow.models.portal._
import esri.workflow.models.rest.ActiveVersion
import esri.workflow.models.steps.dataQualityRules.{EvaluateAsyncResult, EvaluateResult, EvaluationType, ValidationServiceClient}
import esri.workflow.models.steps.executeGP.{GPJobStatus, GPServiceClient}
import esri.workflow.utils.arcgisClient.ArcGISClient
import esri.workflow.utils._
import org.scalatest.BeforeAndAfterAll
import org.scalatest.funsuite.AnyFunSuite
import play.api.cache.caffeine.CaffeineCacheApi
import play.api.libs.json._
import play.api.libs.ws.ahc.AhcWSClient
import play.api.{Configuration, Environment}
import play.cache.caffeine.NamedCaffeineCache

import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext, Future}

/** The program's own HTTP and JDBC clients against the host stand-ins. */
class HostStandInsClientsTest extends AnyFunSuite with StandInClients {
  private implicit val jsonIndexable: Indexable[JsObject] = new Indexable[JsObject] {
    def json(t: JsObject)(implicit format: Format[JsObject]): JsObject = t
  }

  test("portal clients: sign-in, users, groups, items, views and scheduled tasks") {
    val portal = new PortalClient(client, cache, new WMXStringUtils(new Base64IDGenerator(() => UUID.randomUUID())), portalUrls, tokens, ec)
    val info = await(portal.getPortalInfo(token))
    assert(info.orgId == "standinorg" && info.user.username == "admin")
    assert(info.user.userLicenseTypeExtensions.contains(WorkflowConstants.Licensing.UserLicenseTypeExtName))
    assert(await(portal.getAllUsers(token)).map(_.username).toSet == Set("admin", "worker", "viewer"))
    assert(await(portal.getUsersFromGroup(token, "g0workflowusers")) == Set("admin", "worker"))
    val groupId = await(portal.createGroup("Workflow Admin A", "admin", Some("admins"), Seq("wf"), token)).get
    assert(await(portal.createGroup("Workflow Admin A", "admin", None, Nil, token)).contains(groupId))
    assert(await(portal.getGroupMembership(groupId, token)).owner == "admin")

    val admin = new PortalAdminClientImpl(client, cache, content, portalUrls, tokens, system.actorOf(Props(new PortalJobChecker(content))), Environment.simple(), ec)
    val itemId = await(admin.createWorkflowItem("admin", "Sales", None, Seq("wf"))(token))
    val viewId = await(admin.createService("admin", s"${WorkflowConstants.locationsViewBaseName}_$itemId", Json.obj(), Json.obj("wkid" -> 102100), groupId, Seq("wf"))(token))
    await(admin.setWorkflowItemText("admin", itemId, viewId, viewId, groupId)(token))
    assert(await(content.getWorkflowItemData(itemId, token)).groupId == groupId)
    assert(await(content.getItem(viewId, token)).url.exists(_.endsWith(s"/Hosted/${WorkflowConstants.locationsViewBaseName}_$itemId/FeatureServer")))
    assert(await(content.getItemId(s"""title:"${WorkflowConstants.locationsViewBaseName}_$itemId" AND type:"Feature Service"""", token)).contains(viewId))
    await(admin.protectItem("admin", itemId)(token))
    assert(!await(content.deleteItems("admin", Seq(itemId), token)).head.success)
    assert(await(content.unprotectItem("admin", itemId, token)))
    assert(await(content.deleteItems("admin", Seq(itemId), token)).head.success)

    val tasks = new PortalTaskClient(client, portalUrls, tokens, new ZonedDateTimeFactoryImpl)(ec)
    val ctx = RequestContext(token, itemId)
    val taskId = await(tasks.createScheduledJobCreationTask("admin", "nightly", "jt1",
      PortalScheduledTask(WorkflowConstants.ScheduledTasks.Workflow, CronSchedule("0", "6", "*", "*", "?"), maxOccurrences = Some(2)))(ctx))
    await(tasks.updateTaskState("admin", taskId, enable = false)(ctx))
    val task = await(tasks.getTask("admin", taskId)(ctx))
    assert(task.cronSchedule.hour == "6" && task.maxOccurrences.contains(2) && !task.active)
    await(tasks.deleteTask("admin", taskId)(ctx))
    assert(scala.util.Try(await(tasks.getTask("admin", taskId)(ctx))).isFailure)
  }

  test("hosting server clients: feature layer queries and edits, attachments, definitions and JDBC") {
    val itemId = "item1"
    hosts.hostingStore.createService("Hosted", s"${WorkflowConstants.schemaBaseName}_$itemId", Json.parse(
      """{"editorTrackingInfo":{"enableEditorTracking":true},"tables":[{"id":0,"name":"jobs","hasAttachments":true,"fields":[
        |{"name":"job_id","type":"esriFieldTypeString","length":38},{"name":"job_name","type":"esriFieldTypeString"},
        |{"name":"priority","type":"esriFieldTypeInteger"}]}]}""".stripMargin).as[JsObject], isView = false)
    val factory = new FeatureLayerFactoryImpl(hostingUrls, tokens, client, cache)(ec)
    val ctx = RequestContext(token, itemId)
    val jobs = factory.getFeatureLayer(ctx, "jobs")
    assert(await(jobs.getFields).map(_.name).contains("job_id"))
    assert(await(factory.isEditorTrackingEnabled(ctx)))
    val added = await(jobs.addFeaturesRaw(Json.toJson((1 to 3).map(i => Json.obj("attributes" -> Json.obj("job_id" -> s"j$i", "priority" -> i))))))
    assert(added.forall(r => (r \ "success").as[Boolean]))
    assert(await(jobs.getCount("priority > 1")) == 2)
    assert(await(jobs.getOids("1=1")).size == 3)
    val page = await(jobs.queryFeaturesRawWithStart("1=1", QueryOptions(orderByFields = Seq("priority DESC"), resultRecordCount = Some(2))))
    assert(page._1.map(f => (f \ "attributes" \ "job_id").as[String]) == Seq("j3", "j2") && page._2 == 2)
    assert(await(jobs.calculate("job_id = 'j1'", Map("job_name" -> JsString("First")))) == 1)
    assert(await(jobs.getStats("1=1", "max", "priority")) == 3)

    val parent = (added.head \ "globalId").as[String]
    val uploadId = await(factory.upload(ctx, Source.single(ByteString("hello")), "note.txt", Some("text/plain"), 5))
    await(jobs.applyEdits[JsObject](attachmentAdds = Seq(Attachment(globalId = s"{${UUID.randomUUID().toString.toUpperCase}}",
      parentGlobalId = Some(parent), contentType = "text/plain", name = "note.txt", uploadId = uploadId))))
    val attachment = await(jobs.getFeatureAttachmentMetadata(parent)).head
    assert(attachment.attName == "note.txt" && attachment.dataSize == 5)
    val bytes = await(await(jobs.getFeatureAttachment(attachment.url)).runWith(Sink.fold(ByteString.empty)(_ ++ _)))
    assert(bytes.decodeString(StandardCharsets.UTF_8) == "hello")

    val adminLayer = factory.getAdminFeatureLayer(ctx, None)
    assert(await(adminLayer.addToDefinition("""{"tables":[{"name":"settings","fields":[{"name":"setting_id","type":"esriFieldTypeString"}]}]}""")))
    assert(await(factory.getAdminFeatureLayer(ctx, Some(1)).updateDefinition("""{"fields":[{"name":"setting_id","alias":"Setting"}]}""")))
    assert(await(adminLayer.getTableMap(ctx)).get("settings").contains("settings"))
    assert(await(factory.getFeatureLayerIds(ctx, Set("jobs", "settings"), forceReload = true)) == Map("jobs" -> 0, "settings" -> 1))
    val connection = await(adminLayer.getHostedDatastoreConnectionInfo).get
    val jdbc = new JdbcClient(new PooledDBFactoryImpl, new WorkflowKeyUtil, config)(ec)
    val count = await(jdbc.withDatabase(connection) { c =>
      Future {
        val rs = c.createStatement().executeQuery(s"SELECT COUNT(*) FROM ${WorkflowConstants.schemaBaseName}_$itemId.jobs WHERE job_name = 'First'")
        rs.next(); rs.getInt(1)
      }
    })
    assert(count == 1)
    assert(await(jobs.deleteFeaturesByQuery("priority = 1")))
    assert(await(jobs.getCount("1=1")) == 2)
  }

  test("data-source services: version management, validation and GP") {
    hosts.dataStore.createService("Parcels", "LandRecords", Json.parse(
      """{"layers":[{"id":0,"name":"parcels","type":"Feature Layer","geometryType":"esriGeometryPoint",
        |"fields":[{"name":"area","type":"esriFieldTypeDouble"}],"validationRules":[{"name":"area","where":"area <= 0"}]}]}""".stripMargin).as[JsObject], isView = false)
    val fsUrl = hosts.data.serviceUrl("Parcels", "LandRecords")
    val parcels = FeatureLayer(s"$fsUrl/0", SecurityInfo(token, "", "", t => Future.successful(t)), client)
    await(parcels.addFeaturesRaw(Json.parse("""[{"attributes":{"area":5},"geometry":{"x":1,"y":1}},{"attributes":{"area":-1},"geometry":{"x":2,"y":2}}]""")))
    assert(await(parcels.queryGeometriesRaw("area > 0")).map(g => (g \ "geometry" \ "x").as[Double]) == Seq(1.0))

    val validation = new ValidationServiceClient(client, tokens)
    assert(await(validation.evaluate(fsUrl, Seq(EvaluationType.ValidationRules), isAsync = false, evaluateJobVersionOnly = false, None, None, token))
      .asInstanceOf[EvaluateResult].errorsIdentified == 1)
    val statusUrl = await(validation.evaluate(fsUrl, Seq(EvaluationType.ValidationRules), isAsync = true, evaluateJobVersionOnly = false, None, None, token))
      .asInstanceOf[EvaluateAsyncResult].statusUrl
    Thread.sleep(500)
    assert(await(validation.checkStatus(statusUrl, token)).asInstanceOf[EvaluateResult].errorsIdentified == 1)

    val created = await(ws.url(fsUrl.replace("FeatureServer", "VersionManagementServer/create"))
      .withQueryStringParameters("f" -> "json", "versionName" -> "Job 1", "token" -> token).get()).json \ "versionInfo"
    val version = ActiveVersion((created \ "versionName").as[String], fsUrl, Some(fsUrl), "item2", (created \ "versionGuid").as[String].stripPrefix("{").stripSuffix("}"))
    val versions = new VersionManagementServerClient(client, content, tokens, new WMXStringUtils(new Base64IDGenerator(() => UUID.randomUUID())))
    assert(await(versions.deleteVersions(Seq(version), token)) == Seq(true))
    assert(await(versions.deleteVersions(Seq(version), token)) == Seq(false))

    val gp = new GPServiceClient(client, tokens)
    val task = s"${hosts.dataUrl}/rest/services/Tools/Summarize/GPServer/Summarize"
    assert(gp.getExecuteResult(await(gp.executeJob(task, Map("a" -> "2", "b" -> "3"), Some(token))), "sum").contains(5.0))
    val job = await(gp.submitJob(task, Map("a" -> "2", "b" -> "x"), None))
    assert(await(gp.checkStatus(task, job.jobId, None)).jobStatus == GPJobStatus.esriJobSucceeded)
    assert(await(gp.getSubmitResult(task, job.jobId, "text", None)).contains("x"))
  }
}
