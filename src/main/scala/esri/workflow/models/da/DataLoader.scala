/*
 * Seeds a new workflow item's configuration through ConfigDB. loadData runs three writes in turn
 * (lookups, then settings, then roles), each starting only after the previous Future completes.
 * Their success flags are combined into one Boolean, and a failed Future ends the chain and fails
 * the result.
 */
package esri.workflow.models.da

import esri.workflow.WorkflowConstants
import esri.workflow.WorkflowConstants.{Fields, Privileges, SystemSettings}
import esri.workflow.da.ConfigDB
import esri.workflow.da.featureLayer.RequestContext
import javax.inject.Inject
import play.api.Logger

import scala.concurrent.{ExecutionContext, Future}

/**
 * Writes the first rows of a new workflow item: the lookups of job statuses and priorities, the
 * default settings with the schema version, and the roles.
 */
class DataLoader @Inject()(configDB: ConfigDB)(implicit ec: ExecutionContext) {
  private val logger = Logger(this.getClass)

  private val statuses = Seq("New", "Ready", "Working", "Closed")
  private val priorities = Seq("Low", "Medium", "High")

  private val lookups: Seq[DataStoreLookup] =
    // Statuses are ranked from 0 (New 0 to Closed 3), while priorities are ranked from 1 (Low 1 to
    // High 3).
    statuses.zipWithIndex.map { case (s, i) => DataStoreLookup(DataLoader.statusLookupType, s, i) } ++
      priorities.zipWithIndex.map { case (p, i) => DataStoreLookup(Fields.priorityLookupType, p, i + 1) }

  /**
   * Because this is a def, the settings are rebuilt on each call. The schema version is the
   * required schema parts joined with dots; for example, parts 2, 0 and 1 give "2.0.1".
   */
  private def settings: DataStoreSettings = DataStoreSettings(Seq(
    DataStoreSettingValue(SystemSettings.smtpPort, Some("25")),
    DataStoreSettingValue(SystemSettings.smtpProtocol, Some(SMTPProtocol.default.entryName)),
    DataStoreSettingValue(SystemSettings.schemaVersion, Some(WorkflowConstants.requiredSchema.mkString(".")))))

  private val roles = Seq(
    DataStoreRole("Workflow Administrator", Some("Administers the workflow item"),
      Privileges.AdminAny ++ Seq(Privileges.JobAssignAny, Privileges.JobAssignGroup, Privileges.JobAssignIndividual, Privileges.JobCreate)),
    DataStoreRole("Workflow User", Some("Creates jobs and works on those assigned to them"), Seq(Privileges.JobCreate, Privileges.JobAssignIndividual)))

  /** True when every row was written */
  def loadData(ctx: RequestContext): Future[Boolean] = {
    // Made implicit so that each ConfigDB call below receives the request context.
    implicit val c: RequestContext = ctx
    logger.debug("Loading the first rows of the workflow item")
    for {
      lookupsAdded <- configDB.updateLookupTypes(lookups)
      settingsAdded <- configDB.updateSettings(settings)
      // The role writes run concurrently, and distinct drops equal roles so none is written twice.
      rolesAdded <- Future.sequence(roles.distinct.map(configDB.updateRole))
    } yield lookupsAdded && settingsAdded.forall(identity) && rolesAdded.forall(identity)
  }
}

object DataLoader {
  /** Lookup type of the job statuses */
  val statusLookupType = "status"
}
