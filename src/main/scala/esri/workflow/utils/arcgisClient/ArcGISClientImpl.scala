/*
 * Implements ArcGISClient over a Play WS client built lazily from the application's WS and AHC
 * configuration. The client is held as a Future because building it waits for the extra trust
 * managers. Those are installed in a custom SSL context only when the SSL config is neither
 * default nor loose. Both url and close map over that one lazy future, so the first call to either
 * starts construction.
 */
package esri.workflow.utils.arcgisClient

import javax.net.ssl.X509TrustManager

import akka.stream.Materializer
import org.slf4j.LoggerFactory
import play.api.libs.ws.{WSClient, WSClientConfig, WSRequest}
import play.api.libs.ws.ahc._
import play.api.{Configuration, Environment, Logger}
import play.shaded.ahc.org.asynchttpclient.netty.ssl.JsseSslEngineFactory

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

class ArcGISClientImpl(private var extraTrustManagersFuture: Future[Seq[X509TrustManager]])
                      (implicit m: Materializer, env: Environment, configuration: Configuration, ec: ExecutionContext)
  extends ArcGISClient {
  //----------------------------------------------------------------------------
  //
  //  Variables
  //
  //----------------------------------------------------------------------------

  private val logger: Logger = Logger(this.getClass)

  /**
   * Named copy of the implicit materializer, passed explicitly when the standalone client is built
   * below.
   */
  private val mat: Materializer = m

  //----------------------------------------------------------------------------
  //
  //  Methods
  //
  //----------------------------------------------------------------------------

  override def url(url: String): Future[WSRequest] = {
    logger.trace(s"Creating ArcGIS Client request for $url")
    // Every request comes from the same shared client; if building the client failed, the returned
    // future fails too.
    clientFuture.map(_.url(url))
  }

  override def close(): Unit = {
    logger.trace(s"Closing ArcGIS Client")
    // Closing runs asynchronously once the client future completes, and this method returns
    // without waiting for it.
    Try(clientFuture.map(_.close()))
  }

  //----------------------------------------------------------------------------
  //
  //  Lazy Variables
  //
  //----------------------------------------------------------------------------

  private lazy val clientFuture: Future[WSClient] = {
    logger.trace("Creating ArcGIS WS Client")
    val wsClientConfig: WSClientConfig = new play.api.libs.ws.WSConfigParser(configuration.underlying, env.classLoader).parse()
    val clientConfig = new AhcWSClientConfigParser(wsClientConfig, configuration.underlying, env.classLoader).parse()

    val builder = new AhcConfigBuilder(clientConfig)
    // Mutable AHC builder; the SSL engine factory must be set on it before build is called below.
    val ahcBuilder = builder.configure()
    val sslConfig = clientConfig.wsClientConfig.ssl

    // Construction waits on the trust managers; if that future fails, clientFuture and every later
    // url call fail.
    extraTrustManagersFuture.map(extraTrustManagers => {
      // Only install the extra trust managers when the SSL config is customised and not loose
      if (!sslConfig.default && !sslConfig.loose.acceptAnyCertificate) {
        val loggerFactory = new AhcLoggerFactory(LoggerFactory.getILoggerFactory)
        // Key and trust manager factories come from the same SSL config, with the extra trust
        // managers added alongside them.
        val sslContext = new ConfigSSLContextBuilderWithExtraTMs(loggerFactory, sslConfig,
          builder.buildKeyManagerFactory(sslConfig), builder.buildTrustManagerFactory(sslConfig), extraTrustManagers).build()

        ahcBuilder.setSslEngineFactory(new JsseSslEngineFactory(sslContext))
      }

      import play.shaded.ahc.org.{asynchttpclient => shadeAHC}
      val asyncHttpClient = new shadeAHC.DefaultAsyncHttpClient(ahcBuilder.build())
      new AhcWSClient(new StandaloneAhcWSClient(asyncHttpClient)(mat))
    })
  }
}
