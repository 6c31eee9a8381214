package esri.workflow.models.arcade

import java.net.URI

import com.esri.arcgis.arcade.portal.PortalClient
import esri.workflow.utils.PortalTokenHelper
import esri.workflow.utils.arcgisClient.ArcGISClient
import play.api.libs.json.JsValue

import scala.concurrent.{ ExecutionContext, Future }

/**
  * A portal client instance with a hardcoded baseUrl and token
  *
  * This class is only instantiated by an ArcadePortalFactory.
  *
  * Although PortalClient is Closeable, ArcadePortalClient does not override close.
  *
  * @param baseUrl a portal base url
  * @param wsClient a Play web service
  * @param token a portal token
  * @param portalTokenHelper A helper for getting a portal "serverKey" secret header
  * @param config a Play configuration
  * @param ec an execution context
  */
class ArcadePortalClient(baseUrl: String, wsClient: ArcGISClient, token: String, portalTokenHelper: PortalTokenHelper,
                         val config: play.api.Configuration, implicit private val ec: ExecutionContext)
  extends PortalClient(new URI(baseUrl)) with SynchronousArcade {

  /**
   * Blocks the calling Arcade thread until the response arrives or the timeout expires. The parsed
   * JSON is serialised back to text for PortalClient.
   */
  override def get(path: String): String = {
    // PortalClient is expected to return  a string response
    AwaitFuture(getFuture(path))(timeout).blockingWait.toString()
  }

  private def getFuture(path: String): Future[JsValue] = {
    for {
      // Appends path unchanged after /sharing/rest/, so callers pass a path relative to the REST
      // root.
      client <- wsClient.url(s"$baseUrl/sharing/rest/$path")
      // Every request sends f=json, this client's token and the serverKey header. result.json
      // fails the future when the body is not JSON.
      result <- client
        .withQueryStringParameters("f" -> "json", "token" -> token)
        .withHttpHeaders("serverKey" -> portalTokenHelper.getPortalSecretKey)
        .get()
    } yield result.json
  }
}
