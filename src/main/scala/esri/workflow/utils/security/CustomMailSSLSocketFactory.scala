package esri.workflow.utils.security

import javax.inject.Inject
import javax.net.ssl._

import com.sun.mail.util.MailSSLSocketFactory
import com.typesafe.config.Config
import com.typesafe.sslconfig.ssl._
import org.slf4j.LoggerFactory
import play.api.libs.ws.ahc.AhcLoggerFactory
import play.api.{Configuration, Logger}

/**
  * A custom MailSSLSocketFactory that incorporates the logic for building a dynamic trust manager
  *
  * @param configuration a valid Configuration instance
  */
class CustomMailSSLSocketFactory @Inject()(configuration: Configuration) extends MailSSLSocketFactory {

  val logger: Logger = Logger(this.getClass)
  logger.trace(s"Instantiating CustomMailSSLSocketFactory")
  // Runs during construction, so the configured trust managers replace the parent's before any
  // socket is created. The logger must be declared above this line.
  setTrustManagers(buildTrustManagers)

  /**
    * Builds a dynamic composite trust manager based on the parameters in the given configuration.
    *
    * @return an array of TrustManagers
    */
  private def buildTrustManagers: Array[TrustManager] = {
    val mkLogger = new AhcLoggerFactory(LoggerFactory.getILoggerFactory)
    val fallback = configuration.get[Config]("ssl-config")
    val config = configuration.get[Config]("wmx.smtp.ssl")
    logger.trace(s"SMTP Configuration = $config")
    // Keys set under wmx.smtp.ssl override ssl-config; any key missing there is taken from
    // ssl-config.
    val sslConfig = SSLConfigFactory.parse(config.withFallback(fallback))
    val contextBuilder = new ConfigSSLContextBuilder(mkLogger, sslConfig,
      new DefaultKeyManagerFactoryWrapper(sslConfig.keyManagerConfig.algorithm),
      new DefaultTrustManagerFactoryWrapper(sslConfig.trustManagerConfig.algorithm))

    val revocationLists = contextBuilder.certificateRevocationList(sslConfig)

    val signatureConstraints = sslConfig.disabledSignatureAlgorithms.map(AlgorithmConstraintsParser(_)).toSet
    val keySizeConstraints = sslConfig.disabledKeyAlgorithms.map(AlgorithmConstraintsParser(_)).toSet
    val algorithmChecker = new AlgorithmChecker(mkLogger, signatureConstraints, keySizeConstraints)
    val tms =
      // With no trust stores configured, the parent's default trust managers are kept.
      if (sslConfig.trustManagerConfig.trustStoreConfigs.nonEmpty) {
        Seq(contextBuilder.buildCompositeTrustManager(sslConfig.trustManagerConfig,
          sslConfig.checkRevocation.getOrElse(false), revocationLists, algorithmChecker))
      } else getTrustManagers.toSeq

    tms.toArray
  }

}

object CustomMailSSLSocketFactory {

  /**
   * Each call asks the injector for an instance, serialized on the companion object.
   */
  def getDefault: SSLSocketFactory = synchronized {
    esri.workflow.utils.inject.GlobalContext.injector.instanceOf[CustomMailSSLSocketFactory]
  }

}
