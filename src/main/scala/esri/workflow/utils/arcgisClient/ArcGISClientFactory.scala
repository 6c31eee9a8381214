/*
 * Creates ArcGISClientImpl instances from a future list of extra trust managers. The injected
 * materializer, environment, configuration and execution context are passed on implicitly.
 */
package esri.workflow.utils.arcgisClient

import javax.inject.Inject
import javax.net.ssl.X509TrustManager

import akka.stream.Materializer
import play.api.{Configuration, Environment}

import scala.concurrent.{ExecutionContext, Future}

class ArcGISClientFactory @Inject()(implicit m: Materializer, env: Environment, configuration: Configuration, ec: ExecutionContext) {
  /**
   * Creates a new ArcGISClient
   *
   * @return An instance of the ArcGISClient
   */
  def get(extraTrustManagers: Future[Seq[X509TrustManager]]): ArcGISClient = new ArcGISClientImpl(extraTrustManagers)
}
