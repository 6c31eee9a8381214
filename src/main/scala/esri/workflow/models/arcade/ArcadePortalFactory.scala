package esri.workflow.models.arcade

import com.esri.arcgis.arcade.ArcadePortal
import com.esri.arcgis.arcade.portal.PortalManager
import esri.workflow.models.portal.PortalUrlProvider
import esri.workflow.utils.PortalTokenHelper
import esri.workflow.utils.arcgisClient.ArcGISClient
import javax.inject.Inject

import scala.concurrent.ExecutionContext

/**
  * A factory for generating ArcadePortal instances
  *
  * All methods in this class are blocking and should only be consumed by Arcade code through the ArcadePortalClient
  *
  * @param wsClient a Play web service
  * @param portalUrlProvider a service for discovery portal URLs
  * @param portalTokenHelper a helper for getting portal tokens
  * @param config a Play configuration
  * @param ec an execution context
  */
class ArcadePortalFactory @Inject()(wsClient: ArcGISClient, portalUrlProvider: PortalUrlProvider,
                                    portalTokenHelper: PortalTokenHelper, val config: play.api.Configuration,
                                    ec: ExecutionContext)
  extends SynchronousArcade {

  /**
   * Resolved at most once per factory, on first use, by blocking up to the timeout. If the lookup
   * throws, the lazy val stays unset and the next access retries.
   */
  private lazy val portalUrl: String = AwaitFuture(portalUrlProvider.getPortalUrl)(timeout).blockingWait

  /**
    * Create an ArcadePortal instance
    *
    * @return
    */
  def createCurrentPortal(): ArcadePortal = {
    // Shares the cached URL with createClient, so portals and clients from one factory always
    // point at the same portal.
    new ArcadePortal(portalUrl)
  }

  /**
    * Create a portal manager instance
    *
    * @return
    */
  def createPortalManager(): PortalManager = {
    new PortalManager()
  }

  /**
    * Create a portal client instance
    *
    * @param token a portal token
    * @return
    */
  def createClient(token: String): ArcadePortalClient = {
    // Each client carries one fixed token. A different user or token needs a new client.
    new ArcadePortalClient(portalUrl, wsClient, token, portalTokenHelper, config, ec)
  }
}
