/*
 * Resolves the Portal base URL once, when the singleton is built. It reads privatePortalUrl from
 * the ArcGIS Server config store when one is injected, and falls back to the wmx.portalUrl setting
 * when there is no store or on any failure.
 */
package esri.workflow.models.portal

import javax.inject.{Inject, Singleton}

import com.esri.arcgis.discovery.admin.store.ConfigStore
import com.esri.arcgis.discovery.json.JSONObject
import esri.workflow.exceptions.PortalException
import play.api.{Configuration, Logger}

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

@Singleton
class PortalUrlProvider @Inject()(config: Configuration, maybeConfigStore: Option[ConfigStore], implicit val ec: ExecutionContext) {

  private implicit val logger = Logger(classOf[PortalClient])

  /**
   * Lazy, so the fallback warning is logged and a missing setting throws only when the fallback is
   * actually reached.
   */
  private lazy val configuredPortalUrl = {
    logger.warn("Unable to access attached ArcGIS Server instance. Falling back to configured portalUrl value")
    val portalUrl = config.getOptional[String]("wmx.portalUrl").getOrElse {
      throw PortalException(s"Unable to determine configured portal. Please ensure your Workflow Manager server is federated with a Portal")
    }
    logger.debug(s"Portal url is $portalUrl")
    portalUrl
  }

  /**
   * Runs synchronously at construction. The outer Try turns a PortalException from the fallback
   * into a failed Future instead of a constructor exception.
   */
  private val portalUrlFuture = Future.fromTry(
    Try {
      Try {
        maybeConfigStore.map { configStore =>
          logger.trace("Getting portal properties from config store")
          val portalProps: JSONObject = configStore.getSecurityConfig.getPortalProperties
          if (portalProps == null) {
            throw PortalException("Current ArcGIS Server is not federated with Portal for ArcGIS")
          } else {
            logger.trace(s"Portal properties = $portalProps")
            val portalUrl = portalProps.get("privatePortalUrl").toString
            logger.debug(s"Portal url is $portalUrl")
            portalUrl
          }
        }.getOrElse(configuredPortalUrl)
      }.getOrElse(configuredPortalUrl)
    }
  )

  /**
   * Each call returns the same completed Future, so the lookup is never repeated.
   */
  val getPortalUrl: Future[String] = portalUrlFuture
}
