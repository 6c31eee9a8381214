/*
 * Resolves the hosting server URL once and caches it. It prefers the portal properties from the
 * config store and falls back to the wmx.hostingServer setting. It throws when neither gives a
 * value. Callers ask for either the base URL or the admin URL built from it.
 */
package esri.workflow.da.featureLayer

import javax.inject.{Inject, Singleton}

import com.esri.arcgis.discovery.admin.store.ConfigStore

import esri.workflow.exceptions.WorkflowDataStoreException

import play.api.{Configuration, Logger}

import scala.util.Try

@Singleton
class HostingServerUrlProvider @Inject()(maybeConfigStore: Option[ConfigStore], config: Configuration) {

  private val logger = Logger(this.getClass)

  // Cached once resolved
  private var hostingServerUrl: Option[String] = None
  private val hostingServerKey = "privateHostingServerUrl"

  /**
   * The fallback runs when the store is absent, lacks the key, or its lookup throws (Try turns
   * that into None). So this method returns Some or throws.
   */
  private def getHostingServerUrl: Option[String] = {
    val hs = maybeConfigStore.flatMap { cs =>
      logger.trace("Config store is set. Getting hosting server")
      Try {
        val portalProperties = cs.getSecurityConfig.getPortalProperties
        if (portalProperties.has(hostingServerKey)) {
          logger.trace("Got hosting server info from portal properties")
          Some(portalProperties.get(hostingServerKey).toString)
        } else {
          logger.error(s"Unable to retrieve hosting server from portal properties. Please ensure this server has been designated as the Workflow Manager Server for the portal")
          None
        }
      }.toOption
    }.getOrElse {
      logger.warn("Getting hosting server from configuration. This is not supported in a production environment")
      val maybeConfig = config.getOptional[String]("wmx.hostingServer")
      val configVal = maybeConfig.getOrElse {
        throw WorkflowDataStoreException(s"Unable to determine hosting server for portal")
      }
      Some(configVal)
    }
    logger.trace(s"Hosting server is $hs")
    hs
  }

  /**
   * Only a successful lookup is cached. A thrown failure leaves the cache empty, so the next call
   * tries again.
   */
  private def getOrUpdateHostingServerUrl: String = hostingServerUrl.getOrElse {
    hostingServerUrl = getHostingServerUrl
    hostingServerUrl.getOrElse(throw WorkflowDataStoreException("Unable to retrieve hosting server from portal properties. Please ensure this server has been designated as the Workflow Manager Server for the portal"))
  }

  def getHostingServerBaseUrl(): String = getOrUpdateHostingServerUrl

  /**
   * Appends "/admin" to the cached base, so a base ending in /server gives one ending in
   * /server/admin.
   */
  def getHostingServerAdminBaseUrl(): String = getOrUpdateHostingServerUrl + "/admin"
}
