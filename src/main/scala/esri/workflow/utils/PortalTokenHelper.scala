/*
 * Exchanges a caller's portal token for server-scoped tokens by posting to the portal's
 * generateToken endpoint, sending the portal secret and trust keys as headers. Federated and
 * hosting server tokens are cached for three minutes, keyed by server URL and original token.
 * Long-lived workflow server tokens are generated fresh on each call. Both keys are read lazily,
 * once, from the config store, with application configuration as the fallback.
 */
package esri.workflow.utils

import com.esri.arcgis.discovery.admin.store.ConfigStore
import esri.workflow.da.featureLayer.HostingServerUrlProvider
import esri.workflow.models.portal.{PortalUrlProvider, WorkflowServerUrlProvider}
import esri.workflow.utils.arcgisClient.ArcGISClient
import play.api.Logger
import play.api.cache.AsyncCacheApi
import play.api.libs.ws._
import javax.inject.Inject

import play.api.Configuration

import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration._
import scala.util.Try

class PortalTokenHelper @Inject()(maybeConfigStore: Option[ConfigStore], config:Configuration, cache: AsyncCacheApi, ws: ArcGISClient, portalUrlProvider: PortalUrlProvider, hostingServerUrlProvider: HostingServerUrlProvider, ipUtil:WorkflowIPUtil, workflowServerUrlProvider: WorkflowServerUrlProvider)(implicit val ec: ExecutionContext) {

  private val logger = Logger(this.getClass)

  /**
   * Because this is lazy, the lookup and its warning run on first use only. A missing store, a
   * missing property or an exception all fall through to wmx.webgisServerTrustKey, which Play's
   * Configuration.get throws on if that key is absent.
   */
  lazy val getWebServerTrustKey: String = maybeConfigStore.flatMap { configStore =>
    Try { configStore.getSecurityConfig.getPortalProperties.get("webgisServerTrustKey").toString }.toOption
  }.getOrElse {
    logger.warn("Unable to retrieve trust key. This is not supported in a production environment")
    val c = config.get[String]("wmx.webgisServerTrustKey")
    logger.debug("Got fallback trust key from configuration")
    c
  }

  /**
   * Uses the same lookup and fallback rules as the trust key, with portalSecretKey and
   * wmx.portalSecretKey.
   */
  lazy val getPortalSecretKey: String = maybeConfigStore.flatMap { configStore =>
    Try { configStore.getSecurityConfig.getPortalProperties.get("portalSecretKey").toString }.toOption
  }.getOrElse {
    logger.warn("Unable to retrieve portal secret key. This is not supported in a production environment")
    val c = config.get[String]("wmx.portalSecretKey")
    logger.debug("Got fallback portal secret key from configuration")
    c
  }

  def getHostingServerToken(existingToken:String):Future[String] = {
    getFederatedServerToken(hostingServerUrlProvider.getHostingServerBaseUrl, existingToken)
  }

  def getFederatedServerToken(serverUrl:String, existingToken:String):Future[String] = {
    val key = s"${serverUrl}_$existingToken"
    // This one duration serves both as the cache lifetime and as the token expiration requested
    // from the portal, sent as 3 minutes.
    val cacheDuration = 3 minutes

    cache.getOrElseUpdate(key, cacheDuration) {
      generateToken(serverUrl, existingToken, cacheDuration, true)
    }
  }

  /**
    * Exchanges the given token for a token scoped to the workflow server that is valid for two days
    * @param existingToken token to be exchanged
    * @return long lived token
    */
  def getLongLivedToken(existingToken:String):Future[String] = {
    // Sent to the portal as 2880 minutes.
    val longDuration = 2 days

    for {
      // The workflow server URL must be resolved first because it becomes the serverUrl the new
      // token is scoped to; passing false means the exchange is never skipped.
      workflowServer <- workflowServerUrlProvider.getWorkflowServerUrl(existingToken, getPortalSecretKey)
      token <- generateToken(workflowServer, existingToken, longDuration, false)
    } yield token
  }

  private def generateToken(serverUrl:String, existingToken:String, expiration: Duration, skipIfWorkflowServer:Boolean):Future[String] = {
    logger.debug(s"Generating server scoped token for server $serverUrl")
    val workflowServer = ipUtil.getFQLocalHost

    if (skipIfWorkflowServer && serverUrl.startsWith(s"https://$workflowServer")) {
      logger.debug("Requested token is for workflow server - skipping token exchange")
      Future.successful(existingToken)
    }else {

      val data = Map(
        "f" -> Seq("json"),
        "expiration" -> Seq(expiration.toMinutes.toString),
        "serverUrl" -> Seq(serverUrl),
        "token" -> Seq(existingToken)
      )
      for {
        portalUrl <- portalUrlProvider.getPortalUrl
        // ws.url yields a Future here, so it is sequenced within the for-comprehension.
        baseClient <- ws.url(s"$portalUrl/sharing/rest/generateToken")
        client = baseClient.withHttpHeaders(
          "serverKey" -> getPortalSecretKey,
          "webgisServerTrustKey" -> getWebServerTrustKey
        )
        _ = logger.debug(s"About to get token from ${client.url}")
        r <- client.post(data)
      } yield {
        val json = r.json
        // Fall back to the original token when the portal does not return one
        val token = (json \ "token").validate[String].getOrElse {
          val err = ((json \ "error") \ "message").validate[String].getOrElse("Unknown Error")
          logger.warn(s"Unable to exchange workflow manager server token for server token from $serverUrl with duration $expiration: $err. Will try with original token")
          existingToken
        }
        // This is logged even when the fallback above returned the original token.
        logger.debug(s"Got server-scoped token from portal $portalUrl for $serverUrl with duration $expiration")
        token
      }
    }
  }
}
