/*
 * Builds Arcade function sets from injected services. Each create method passes the services a set
 * needs, plus the request context and the caller's job, user or parse mode, into a new instance.
 * Every call therefore returns a fresh function set rather than a shared one.
 */
package esri.workflow.models.arcade

import com.esri.core.geometry.SpatialReference
import esri.workflow.da.Database
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.models.SharingManager
import esri.workflow.models.da.DataStoreJob
import esri.workflow.models.portal.User
import esri.workflow.utils.security.SanitizeUtil
import esri.workflow.utils.{FeatureServiceUtils, GeomUtils, JobProgressRecordUtils, PriorityUtil}
import play.api.Configuration

import javax.inject.Inject

class ArcadeFactoryImpl @Inject() (override val db: Database,
                                   override val jobProgressRecordUtils: JobProgressRecordUtils,
                                   override val config: Configuration,
                                   override val geomUtils: GeomUtils,
                                   override val fsUtils: FeatureServiceUtils,
                                   override val priorityUtil: PriorityUtil,
                                   val sharingManager: SharingManager,
                                   val sanitizeUtil: SanitizeUtil) extends ArcadeFactory {
  /**
   * The diagram and progress records are left out, so the new set starts with no diagram and an
   * empty record set. Callers add them afterwards through withDiagram or withJobProgressRecords.
   */
  def createJobArcadeFunctions(ctx: RequestContext, job: DataStoreJob, user: User, parseMode: ArcadeParseMode, spatialReference: SpatialReference): WorkflowJobArcadeFunctions =
    new WorkflowJobArcadeFunctions(db, jobProgressRecordUtils, config, geomUtils, fsUtils, priorityUtil, sharingManager, sanitizeUtil)(ctx, job, user, parseMode = parseMode, spatialReference = spatialReference)

  def createUserArcadeFunctions(implicit ctx: RequestContext, user: User, parseMode: ArcadeParseMode): ArcadeFunctions =
    new WorkflowUserArcadeFunctions(db, config)(ctx, user, parseMode)

  /**
   * allowDecrypt is passed straight through and defaults to false.
   */
  def createGeneralArcadeFunctions(implicit ctx: RequestContext, parseMode: ArcadeParseMode, allowDecrypt: Boolean = false): ArcadeFunctions =
    new WorkflowGeneralArcadeFunctions(db, config, geomUtils, allowDecrypt)
}
