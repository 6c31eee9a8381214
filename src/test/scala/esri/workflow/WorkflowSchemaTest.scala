package esri.workflow

import esri.workflow.stubs.hosts.StandInClients
import java.time.ZonedDateTime
import java.util.UUID

import akka.actor.{ActorSystem, Props}
import akka.stream.Materializer
import com.github.benmanes.caffeine.cache.{AsyncCache, Caffeine}
import com.typesafe.config.ConfigFactory
import esri.workflow.WorkflowConstants.{Fields, Layers, Tables}
import esri.workflow.da.featureLayer.{FeatureLayerFactoryImpl, HostingServerUrlProvider, RequestContext}
import esri.workflow.models.{JobProgressRecord, StepAction}
import esri.workflow.models.da._
import esri.workflow.models.da.templates.DataStoreTemplate
import esri.workflow.models.portal._
import esri.workflow.models.rest._
import esri.workflow.stubs.hosts.HostStandIns
import esri.workflow.utils._
import esri.workflow.utils.arcgisClient.ArcGISClient
import org.scalatest.BeforeAndAfterAll
import org.scalatest.funsuite.AnyFunSuite
import play.api.cache.caffeine.CaffeineCacheApi
import play.api.libs.json._
import play.api.libs.ws.ahc.AhcWSClient
import play.api.{Configuration, Environment}
import play.cache.caffeine.NamedCaffeineCache

import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext, Future}

/** The workflow schema, published through the program's PortalAdminClient, holds what the models store. */
class WorkflowSchemaTest extends AnyFunSuite with StandInClients {
  private val now = ZonedDateTime.now()
  private def keys[T](t: T)(implicit w: Writes[T]): Set[String] = Json.toJson(t).as[JsObject].keys.toSet

  /** Each layer, with the fields that the models write to it (and that the data access reads by name) */
  private val expected: Map[String, Set[String]] = Map(
    Tables.jobs -> (keys(DataStoreJob("j", "n", "o", "c", Some("n"), Some("d"), now, Some(now), Some(now), Some(now), Some(now), Some("p"),
      0.5, 1, "d", 1, "New", "t", "tn", activeVersions = Seq(ActiveVersion("v", "u", Some("u"), "i", "g")), hasLocation = Some(1),
      parentJobRefId = Some("r"))) + Fields.editorTrackingCreatedDate),
    Tables.jobProgress -> (keys(JobProgressRecord("j", "s", Some("u"), AssignedType.User, now, StepAction.Activated, Some("d"), Some("o"))) +
      Fields.editorTrackingCreatedDate),
    Tables.jobHolds -> keys(Hold("j", "s", "h", "u", now, Some(now), Some("u"), Some(now), Some("j2"), Some("s2"))),
    Tables.jobHistory -> (keys(JobHistory(Some(now), "j", Some("s"), "u", JobHistoryAction.Activated, Some("r"), Some(now), Some(now), Some(1L))) +
      Fields.editorTrackingCreatedDate),
    Tables.jobComments -> keys(JobComment("j", "c", Some("c"), Some("u"), Some(now))),
    Tables.jobAttachments -> (keys(DataStoreJobAttachmentDescription("j", "a", Some("b"), Some("a"), Some("f"), Some("u"), Some("u"), Some(now))) + Fields.globalId),
    Tables.diagrams -> Set(Fields.diagramId, Fields.diagramVersion, Fields.diagramName, Fields.description, Fields.diagramDetails),
    Tables.jobTemplates -> keys(DataStoreJobTemplate("t", "n", Some("c"), Some(1), Some("u"), Some(now), Some(now), Some(JobStartDateType.CreationDate),
      "d", "dn", Some("t"), 1, Some(AssignedType.User), Some("d"), Some("d"), JobTemplateState.Active, Some("n"), Some("s"), Some("s"), Some("[]"),
      None, Some("u"), Some(now))),
    Tables.jobTemplatesToExtPropertyTableDefXref -> keys(JobTemplatesToExtPropsXref("t", 1, "j")),
    Tables.extPropertyTableDefinitions -> keys(DataStoreExtendedPropertyTableDefinitionDescription("t", "n", "a", 1, 0, Some("i"),
      Some(ExtendedPropertyItemType.FeatureService), Some("0"), Some(PortalType.Current), Some("u"), Some(0), Some(1), Some("u"))),
    Tables.extPropertyDefinitions -> keys(DataStoreExtendedPropertyDefinition("t", "p", "a", 1, 0, Some("v"), Some(10), 0, 1, 1)),
    Tables.settings -> keys(DataStoreSettingValue("p", Some("v"), encrypted = true))(DataStoreSettingValue.format),
    Tables.lookups -> keys(DataStoreLookup("priority", "High", 3)),
    Tables.roles -> keys(DataStoreRole("r", Some("d"), Seq("p")))(DataStoreRole.dataStoreFormat),
    Tables.roleGroups -> keys(RoleGroup("r", "g", "n")),
    Tables.savedSearches -> keys(DataStoreSavedSearch("s", "n", Some("f"), "{}", Some(SearchType.Standard), Some("c"), Some(1))),
    Tables.templates -> keys(DataStoreTemplate("t", WorkflowConstants.TemplateTypes.email, "n", "{}")),
    Tables.automations -> keys(DataStoreAutomation("a", "n", AutomationType.Scheduled, "t", "x", "u")),
    Tables.shareRelationships -> keys(DataStoreShareRelationship("i", ItemType.JobTemplate, "g")),
    Layers.locations -> keys(JobGeometry("j", Json.obj()))(JobGeometry.format).-(WorkflowConstants.FeatureLayerProperties.Geometry),
    Layers.points -> Set(Fields.jobId),
    Layers.lines -> Set(Fields.jobId),
    Layers.polygons -> Set(Fields.jobId)
  )

  test("the published workflow schema holds every layer with the fields its models write") {
    val admin = new PortalAdminClientImpl(client, cache, content, portalUrls, tokens, system.actorOf(Props(new PortalJobChecker(content))), Environment.simple(), ec)
    val itemId = await(admin.createWorkflowItem("admin", "Schema", None, Seq("wf"))(token))
    val schemaItemId = await(admin.createSchema("admin", s"${WorkflowConstants.schemaBaseName}_$itemId", "schema", Seq("wf"))(token))
    assert(schemaItemId.isDefined)

    val factory = new FeatureLayerFactoryImpl(hostingUrls, tokens, client, cache)(ec)
    val ctx = RequestContext(token, itemId)
    assert(await(factory.isEditorTrackingEnabled(ctx)))
    expected.foreach { case (layer, written) =>
      val fields = await(factory.getFeatureLayer(ctx, layer).getFields).map(_.name).toSet
      val missing = (written ++ Set(Fields.objectId) ++ Fields.editorTrackingFields) -- fields
      assert(missing.isEmpty, s"$layer lacks $missing")
    }
  }
}
