package esri.workflow.utils.arcgisClient

import java.io.Closeable

import play.api.libs.ws.WSRequest

import scala.concurrent.Future

/**
 * The ArcGIS Client is a wrapper around the AsyncHttpClient (AHC) that Play provides. It is used to communicate with
 * other ArcGIS services e.g. ArcGIS Server and Portal for ArcGIS. Primarily, the client is just a pass through to AHC.
 */
trait ArcGISClient extends Closeable {
  /**
   * Prepares a request for a specific url. The request can be built on and then executed to perform actual http operations
   *
   * @param url The url to make a request to
   * @return A Future that will resolve to a WSRequest
   */
  def url(url: String): Future[WSRequest]
}
