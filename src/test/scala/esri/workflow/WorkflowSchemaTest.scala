/*
 * Checks that the schema published for the shared workflow item has every field the models write.
 * expected maps each table or layer to the JSON keys of a sample model instance, with every Option
 * filled so that formats dropping None leave no key out; fields that only the data access reads
 * are added by name. The test checks editor tracking once, then compares each layer's fields with
 * its expected set plus objectId and the editor tracking fields.
 */
package esri.workflow

import java.time.ZonedDateTime

import esri.workflow.WorkflowConstants.{Fields, Layers, Tables}
import esri.workflow.da.featureLayer.{FeatureLayerFactory, RequestContext}
import esri.workflow.models.{JobProgressRecord, StepAction}
import esri.workflow.models.da._
import esri.workflow.models.da.templates.DataStoreTemplate
import esri.workflow.models.rest._
import org.scalatest.funsuite.AnyFunSuite
import play.api.libs.json._

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

/** The workflow schema that AdminController published for a new workflow item holds what the models store. */
class WorkflowSchemaTest extends AnyFunSuite with BehindLicence {
  /**
   * Each check fetches a layer definition, so every call gets 60 seconds.
   */
  private def await[T](f: Future[T]): T = Await.result(f, 60.seconds)
  /**
   * One timestamp for every sample date: only the key names count, not the values.
   */
  private val now = ZonedDateTime.now()
  /**
   * Serializes with the implicit or given Writes and keeps only top-level key names; a Writes that
   * yields no object fails at as[JsObject].
   */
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
      Some(ExtendedPropertyItemType.FeatureService), Some("0"), Some(PortalType.Current), Some("u"), Some(0), Some(1))),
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

  // The expected set of each layer goes through the same check, so one failing layer stops the
  // loop with its name and the names it lacks.
  test("the published workflow schema holds every layer with the fields its models write") {
    val factory = app.injector.instanceOf[FeatureLayerFactory]
    val ctx = RequestContext(adminToken, BehindLicence.itemId)
    assert(await(factory.isEditorTrackingEnabled(ctx)))
    expected.foreach { case (layer, written) =>
      // Field names as the feature layer reports them, compared case-sensitively as a set.
      val fields = await(factory.getFeatureLayer(ctx, layer).getFields).map(_.name).toSet
      // Every layer also needs objectId and all editor tracking fields, on top of what its models
      // write.
      val missing = (written ++ Set(Fields.objectId) ++ Fields.editorTrackingFields) -- fields
      assert(missing.isEmpty, s"$layer lacks $missing")
    }
  }
}
