package esri.workflow.utils

import javax.inject.Inject

import esri.workflow.da.Database
import esri.workflow.models.distributed.DeploymentConfiguration
import esri.workflow.models.rest.Status
import play.api.Logger

import scala.concurrent.{ExecutionContext, Future}

/**
 * Both checks fail as a whole if the database status future fails, and the license is only read
 * after that future succeeds.
 */
class SiteUtils @Inject()(db: Database, licensingUtils: LicensingUtils, deploymentConfiguration: DeploymentConfiguration)(implicit val ec: ExecutionContext) {
  //----------------------------------------------------------------------------
  //
  //  Variables
  //
  //----------------------------------------------------------------------------

  private val logger: Logger = Logger(this.getClass)

  //----------------------------------------------------------------------------
  //
  //  Methods
  //
  //----------------------------------------------------------------------------

  /**
   * Generates a Status object to indicate the state of the portal
   *
   * @return A Future Status object with the status information
   */
  def checkStatus(): Future[Status] = db.checkStatus().map(Status(_, licensingUtils.hasAdvancedLicense()))

  /**
   * Checks to see if the portal is running and able to process service requests
   *
   * @return A Boolean indicating if the portal is ready for service
   */
  def healthCheck(): Future[Boolean] = db.checkStatus().map { status =>
    // An empty cluster state counts as active, so only the database status decides health then.
    status && deploymentConfiguration.isClusterActive().getOrElse(true)
  }
}

object SiteUtils
