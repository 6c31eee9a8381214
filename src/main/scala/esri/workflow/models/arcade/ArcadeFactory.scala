/*
 * Declares how Arcade function sets are built: a Guice binding points the trait at
 * ArcadeFactoryImpl, which supplies the shared services exposed here and creates function sets
 * scoped to a job, to a user, or to neither job nor user.
 */
package esri.workflow.models.arcade

import com.esri.core.geometry.SpatialReference
import com.google.inject.ImplementedBy
import esri.workflow.da.Database
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.models.da.DataStoreJob
import esri.workflow.models.portal.User
import esri.workflow.utils.{FeatureServiceUtils, GeomUtils, JobProgressRecordUtils, PriorityUtil}
import play.api.Configuration

@ImplementedBy(classOf[ArcadeFactoryImpl])
trait ArcadeFactory {
  def db: Database

  def jobProgressRecordUtils: JobProgressRecordUtils

  def config: Configuration

  def geomUtils: GeomUtils

  def fsUtils: FeatureServiceUtils

  def priorityUtil: PriorityUtil

  /**
   * parseMode has a default but comes before spatialReference, so a caller that relies on the
   * default must pass spatialReference by name.
   */
  def createJobArcadeFunctions(ctx: RequestContext,
                               job: DataStoreJob,
                               user: User,
                               parseMode: ArcadeParseMode = ArcadeParseMode.Standard,
                               spatialReference: SpatialReference): JobArcadeFunctions

  def createUserArcadeFunctions(implicit ctx: RequestContext,
                                user: User,
                                parseMode: ArcadeParseMode = ArcadeParseMode.Standard): ArcadeFunctions

  def createGeneralArcadeFunctions(implicit ctx: RequestContext,
                                   parseMode: ArcadeParseMode,
                                   allowDecrypt: Boolean = false): ArcadeFunctions
}
