/*
 * Captures the certificate a server presents for a URL by sending a GET through a throwaway client
 * whose SSL trust decisions go through a caching trust strategy. The client is rebuilt from the
 * application's Play WS configuration on each call and is closed when the returned future
 * completes.
 */
package esri.workflow.utils.arcgisClient

import java.security._
import java.security.cert.X509Certificate
import javax.inject.Inject

import akka.stream.Materializer
import org.apache.http.ssl.SSLContextBuilder
import play.api.libs.ws.ahc._
import play.api.libs.ws.{WSConfigParser, _}
import play.api.{Configuration, Environment, Logger}
import play.shaded.ahc.org.asynchttpclient.DefaultAsyncHttpClient
import play.shaded.ahc.org.asynchttpclient.netty.ssl.JsseSslEngineFactory

import scala.concurrent.{ExecutionContext, Future}

class ArcGISCertificateUtil @Inject()(config: Configuration, env: Environment)
                                     (implicit mat: Materializer, ec: ExecutionContext) {

  private val logger = Logger(this.getClass)

  def getRequestCertificate(url: String): Future[X509Certificate] = {

    logger.debug(s"Getting cert from $url")
    val wsClientConfig: WSClientConfig = new WSConfigParser(config.underlying, env.classLoader).parse()
    val clientConfig = new AhcWSClientConfigParser(wsClientConfig, config.underlying, env.classLoader).parse()
    val builder = new AhcConfigBuilder(clientConfig)
    val ahcBuilder = builder.configure()

    // A new strategy for each call keeps the captured chain specific to this request. The key
    // store is empty, so the strategy alone decides trust.
    val ccts: CacheCertificateTrustStrategy = new CacheCertificateTrustStrategy()
    val keyStore = KeyStore.getInstance(KeyStore.getDefaultType)
    keyStore.load(null, null)
    val sslContextBuilder = new SSLContextBuilder
    sslContextBuilder.loadTrustMaterial(keyStore, ccts)
    val sslContext = sslContextBuilder.build
    ahcBuilder.setSslEngineFactory(new JsseSslEngineFactory(sslContext))

    val tmpAsyncHttpClient = new DefaultAsyncHttpClient(ahcBuilder.build)
    val tmpWS = new AhcWSClient(new StandaloneAhcWSClient(tmpAsyncHttpClient))

    logger.trace(s"About to call $url")
    def getCert = {
      val cert = ccts.getLastChain.head
      logger.trace(s"Got cert $cert")
      cert
    }
    // The HTTP result is ignored, and success and failure both read the captured chain. If no
    // chain was recorded, .head throws and the returned future fails.
    tmpWS.url(url).get().map(_ => getCert).recover { case ex => getCert }
      .andThen { case _ => tmpWS.close() }
  }
}
