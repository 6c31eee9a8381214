package esri.workflow.da.featureLayer

import scala.concurrent.Future

/**
  * This authentication information to use when accessing secured AGOL and Portal resources.
  *
  * @param token The AGOL token
  * @param trustKey The trust key for internal REST calls
  * @param portalSecretKey The Portal shared secret to use when the Portal is federated with AGOL.
  *
  */
case class SecurityInfo(token: String, trustKey: String, portalSecretKey: String, private val hostingServerTokenGenerator: String => Future[String]) {
  /**
   * Calls the generator with this token on every call. Nothing here caches the result.
   */
  def hostingServerToken(): Future[String] = hostingServerTokenGenerator(token)
}
