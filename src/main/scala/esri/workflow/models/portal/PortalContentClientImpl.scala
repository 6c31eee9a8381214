/*
 * Concrete, injectable PortalContentClient whose behaviour all comes from that trait; this class
 * only supplies the ArcGIS client, portal URL provider, token helper, environment and execution
 * context.
 */
package esri.workflow.models.portal

import esri.workflow.utils.PortalTokenHelper
import esri.workflow.utils.arcgisClient.ArcGISClient
import play.api.Environment
import javax.inject._

import scala.concurrent.ExecutionContext

class PortalContentClientImpl @Inject() (
  protected val ws: ArcGISClient,
  protected val portalUrlProvider: PortalUrlProvider,
  protected val portalTokenHelper: PortalTokenHelper,
  protected val env: Environment,
  implicit override val ec: ExecutionContext
) extends PortalContentClient
