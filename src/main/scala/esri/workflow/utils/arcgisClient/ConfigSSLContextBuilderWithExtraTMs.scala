/*
 * Extends the ssl-config context builder so that its composite trust manager also holds
 * caller-supplied trust managers alongside those built from the configured trust stores.
 */
package esri.workflow.utils.arcgisClient

import java.security.cert.CRL
import javax.net.ssl.X509TrustManager

import com.typesafe.sslconfig.ssl._
import com.typesafe.sslconfig.util.LoggerFactory

class ConfigSSLContextBuilderWithExtraTMs(mkLogger: LoggerFactory,
                                         info: SSLConfigSettings,
                                         keyManagerFactory: KeyManagerFactoryWrapper,
                                         trustManagerFactory: TrustManagerFactoryWrapper,
                                         extraTrustManagers: Seq[X509TrustManager])
  extends ConfigSSLContextBuilder(mkLogger,
    info,
    keyManagerFactory,
    trustManagerFactory) {

  override def buildCompositeTrustManager(trustManagerInfo: TrustManagerConfig,
                                          revocationEnabled: Boolean,
                                          revocationLists: Option[Seq[CRL]],
                                          algorithmChecker: AlgorithmChecker,
                                          debug: SSLDebugConfig): CompositeX509TrustManager = {
    // Configured trust stores come first and the extra managers are appended after them; both go
    // into one CompositeX509TrustManager.
    val trustManagers = trustManagerInfo.trustStoreConfigs.map {
      tsc => buildTrustManager(tsc, revocationEnabled, revocationLists, algorithmChecker, debug)
    } ++ extraTrustManagers
    logger.debug(s"Trust managers: ${trustManagers.flatMap(_.getAcceptedIssuers.map(_.getIssuerX500Principal.getName))}")
    new CompositeX509TrustManager(mkLogger, trustManagers, algorithmChecker)
  }
}
