/*
 * Supplies the server's TLS context. When play.server.https.keyStore has no path, it asks the
 * running application's KeyStoreUtil for a keystore and builds a TLS context from its keys. A
 * configured path, no keystore, or a keystore with no aliases all lead to Play's
 * DefaultSSLEngineProvider instead. The context is built once at construction, and every engine
 * comes from it.
 */
package esri.workflow.utils.security

import java.security.KeyStore
import javax.net.ssl.{KeyManagerFactory, SSLContext, SSLEngine}

import play.api.Logger
import play.core.ApplicationProvider
import play.core.server.ServerConfig
import play.core.server.ssl.DefaultSSLEngineProvider
import play.server.api.SSLEngineProvider

import scala.collection.JavaConverters._

/**
  * Builds an SSLEngine from a keystore stored in AGS if defined else falls back to default config settings
  *
  * @param serverConfig        a valid ServerConfig instance
  * @param applicationProvider a valid ApplicationProvider instance
  */
class CustomServerSSLEngineProvider(serverConfig: ServerConfig, applicationProvider: ApplicationProvider)
  extends SSLEngineProvider {
  self =>

  /**
    * @inheritdoc
    */
  override val sslContext: SSLContext = createSSLContext(applicationProvider)

  /**
    * @inheritdoc
    */
  override def createSSLEngine(): SSLEngine = sslContext.createSSLEngine

  /**
    * Builds the SSL context
    *
    * @param applicationProvider a valid ApplicationProvider instance
    * @return an SSLContext
    */
  private def createSSLContext(applicationProvider: ApplicationProvider): SSLContext = {

    val logger: Logger = Logger(self.getClass)

    import serverConfig.configuration.underlying

    val httpsConfig = underlying.getConfig("play.server.https")
    val keyStoreConfig = httpsConfig.getConfig("keyStore")

    val maybeSSLContext = if (!keyStoreConfig.hasPath("path")) {

      // Unwraps the application's Try, so this throws if the application is not available yet.
      val app = applicationProvider.get.get
      val keyStoreUtil = app.injector.instanceOf[KeyStoreUtil]
      // The same password opens the keystore and unlocks its private keys in kmf.init below.
      lazy val password = keyStoreUtil.getKeyStorePassword

      keyStoreUtil.getServerSSLKeystoreFromConfigStore(password) flatMap { ks: KeyStore =>
        // A keystore with no aliases holds no key for the server to present, so it falls through
        // to the default context.
        if (ks.aliases().asScala.nonEmpty) {
          logger.debug(s"Got SSL keystore from AGS with alias ${ks.aliases().asScala.mkString(",")}")
          val algorithm = if (keyStoreConfig.hasPath("algorithm")) {
            keyStoreConfig.getString("algorithm")
          } else {
            KeyManagerFactory.getDefaultAlgorithm
          }
          val kmf = KeyManagerFactory.getInstance(algorithm)
          kmf.init(ks, password.toCharArray)
          val sslContext = SSLContext.getInstance("TLS")
          // Passing null for trust managers and randomness makes JSSE use its defaults.
          sslContext.init(kmf.getKeyManagers, null, null)
          Some(sslContext)
        } else {
          logger.debug("Got empty keystore")
          None
        }
      }
    } else {
      logger.debug(s"Keystore path defined in configuration")
      None
    }

    maybeSSLContext getOrElse {
      logger.debug(s"Falling back to default SSL context")
      // Builds a separate provider and keeps only its context.
      new DefaultSSLEngineProvider(serverConfig, applicationProvider).sslContext
    }
  }
}
