package esri.workflow.models.portal

import com.google.inject.ImplementedBy

import scala.concurrent.Future

/**
 * Reads in org properties from the Portal (Sharing API)
 */
@ImplementedBy(classOf[PortalClient])
trait Organization {
  /**
   * Get basic properties of the Portal organization and logged-in user
   *
   * @param token The Portal token to use for request
   * @return OrgInfo case class
   */
  def getPortalInfo(token: String): Future[OrgInfo]
}
