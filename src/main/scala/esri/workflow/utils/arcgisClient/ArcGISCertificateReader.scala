/*
 * Builds the X509 trust managers used for HTTPS calls to ArcGIS by merging four certificate
 * sources: the local site key store, machine certificate files under the config store location,
 * the portal's server certificate and the hosting server's certificate. Loading starts at
 * construction as one shared Future, which getArcgisTrustManagers returns and rebuilds when the
 * last load could not resolve a hosting server URL. The portal certificate is fetched first and
 * feeds a temporary ArcGIS client, which is closed once the hosting certificate lookup ends. Each
 * source degrades to an empty key store with a warning, and empty stores are dropped.
 */
package esri.workflow.utils.arcgisClient

import java.nio.file.{FileSystem, Files, Path}
import java.security._
import java.security.cert.{Certificate, CertificateFactory, X509Certificate}
import javax.inject.{Inject, Singleton}
import javax.net.ssl.{TrustManagerFactory, X509TrustManager}

import akka.stream.Materializer
import com.esri.arcgis.discovery.admin.SiteManager
import com.esri.arcgis.discovery.admin.store.ConfigStore
import esri.workflow.da.featureLayer.HostingServerUrlProvider
import esri.workflow.models.portal.PortalUrlProvider
import esri.workflow.utils.security.KeyStoreUtil
import org.apache.commons.lang3.StringUtils
import play.api.{Configuration, Logger}

import scala.collection.JavaConverters._
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

@Singleton
class ArcGISCertificateReader @Inject()(maybeSiteMgr: Option[SiteManager],
                                        maybeConfigStore: Option[ConfigStore],
                                        keyStoreUtil: KeyStoreUtil,
                                        certUtil: ArcGISCertificateUtil,
                                        urlProvider: PortalUrlProvider,
                                        arcGISClientFactory: ArcGISClientFactory,
                                        hostingUrlProviderFactory : HostingServerUrlProviderFactory,
                                        fs: FileSystem, config: Configuration)
                                       (implicit ec: ExecutionContext, mat: Materializer) {

  private val logger = Logger(this.getClass)

  /**
   * Set by getHostingServerKeyStore, from a future callback thread, when no usable hosting URL
   * exists, so that the next getArcgisTrustManagers call starts a fresh load.
   */
  @volatile private var trustManagersNeedReload = false
  /**
   * The load begins eagerly and its future is handed to every caller until a reload replaces it.
   */
  @volatile private var arcgisTrustManagers: Future[Seq[X509TrustManager]] = loadArcGISTrustManagers()

  /**
   * Synchronized so that checking and clearing the flag and swapping in the new future happen
   * together. The flag is cleared before the new load starts, so a load that again finds no
   * hosting URL sets it once more and the following call retries.
   */
  def getArcgisTrustManagers: Future[Seq[X509TrustManager]] = synchronized {

    if (trustManagersNeedReload) {
      logger.debug("Reloading trusted certificates")
      trustManagersNeedReload = false
      arcgisTrustManagers = loadArcGISTrustManagers()
    }
    arcgisTrustManagers
  }

  private def loadArcGISTrustManagers(): Future[Seq[X509TrustManager]] = {
    logger.debug("Loading trusted certificates")
    for {
      portalKeyStore <- getPortalKeyStore
      // The portal store becomes the sole trust manager of the temporary client. If
      // createTrustManager yields None, this .get throws and fails the whole load.
      client = arcGISClientFactory.get(Future.successful {
        Seq(createTrustManager(portalKeyStore).get)
      })
      hostingUrlProvider = hostingUrlProviderFactory.get(client)
      hostingKeyStore <- getHostingServerKeyStore(hostingUrlProvider)
      _ = client.close()
      // Order is local (when present), machine files, portal, hosting. Stores with no entries are
      // skipped, and a store whose trust manager throws or yields None is dropped rather than
      // failing the load. Example: with no site manager, no config store and a failed hosting
      // fetch, only the portal store survives, giving one trust manager.
      trustManagers = (getLocalKeyStore.toSeq :+
        getRemoteKeyStore :+
        portalKeyStore :+
        hostingKeyStore
      )
        .filter(_.size() > 0)
        .flatMap(ks => Try(createTrustManager(ks)).toOption.flatten.toList)
      // Wrapped in Try so that an error while describing certificates cannot fail the load.
      _ = Try(logTrustManagersCerts(trustManagers))
    } yield {
      trustManagers
    }
  }

  private def logTrustManagersCerts(tms: Seq[X509TrustManager]): Unit = {
    if (logger.isDebugEnabled) {
      val certs = tms.flatMap(_.getAcceptedIssuers)
      val dtFormatter = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ")

      def describeCert(cert: X509Certificate): String = {
        val name = cert.getSubjectX500Principal.getName
        val issuer = cert.getIssuerX500Principal.getName
        val validUntil = dtFormatter.format(cert.getNotAfter)
        // getSubjectAlternativeNames returns null when the certificate has no SAN extension; that
        // case prints as "None".
        val sans = Option(cert.getSubjectAlternativeNames).map(c => c.asScala.map(_.toString).mkString(", ")).getOrElse("None")
        s"Certificate: $name, Issued By: $issuer, Valid Until: $validUntil, SANs: $sans"
      }

      val certDescriptions = certs.filter(_ != null).map(describeCert)

      logger.debug(s"Trust manager contains:\n\t${certDescriptions.mkString("\n\t")}")
    }
  }

  private def getLocalKeyStore: Option[KeyStore] = {
    // A missing or not-ready site yields None, so the local store is simply absent from the merged
    // list.
    if (maybeSiteMgr.isEmpty || !maybeSiteMgr.get.isSiteReady) {
      logger.warn("ArcGIS Server Site has not been configured. HTTPS connections may fail due to untrusted certificates")
      None
    } else {
      val keyStores = Try(getSiteHttpsKeyStore()).toOption
      if (keyStores.isEmpty) {
        logger.warn("Did not find any local machine key stores")
      }
      keyStores
    }
  }

  /**
   * Any failure while reading the password or the config-store key store is replaced by an empty,
   * initialised key store, which the size filter later discards.
   */
  private def getSiteHttpsKeyStore(): KeyStore = {
    Try {
      val password = keyStoreUtil.getKeyStorePassword
      logger.trace("Using key store password")
      keyStoreUtil.getKeyStoreFromConfigStore(password, true).get
    }.recover {
      case ex: Throwable =>
        logger.warn("Failed to get site key store. HTTPS connections may fail due to untrusted certificates", ex)
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType)
        // load(null, null) initialises an empty store; size() and setCertificateEntry throw
        // KeyStoreException on a store that was never loaded.
        keyStore.load(null, null)
        keyStore
    }.get
  }

  private def getRemoteKeyStore: KeyStore = {
    val keyStore = KeyStore.getInstance(KeyStore.getDefaultType)
    keyStore.load(null)

    if (maybeConfigStore.isEmpty) {
      logger.warn("Unable to get ArcGIS Config Store. HTTPS connections may fail due to untrusted certificates")
      keyStore
    } else {

      val props = maybeConfigStore.get.getConfigStoreConnection.toProperties

      // The connectionString property is used as a filesystem path, and machine folders are looked
      // for in its machines subdirectory.
      val actualSiteLocation = props.getProperty("connectionString")

      val machinesDirectory = fs.getPath(actualSiteLocation, "machines")
      logger.debug(s"Looking for machines under directory $machinesDirectory")

      // Only subdirectories are kept. toList forces the iterator before the stream is closed, and
      // an unreadable directory yields an empty list.
      val machineDirectories: Seq[Path] = Try {
        val dirStream = Files.newDirectoryStream(machinesDirectory)
        try dirStream.iterator().asScala
          .filter(p => Files.isDirectory(p)).toList
        finally dirStream.close()
      }.recover { case ex =>
        logger.warn(s"Unable to read machines directory $machinesDirectory", ex)
        Seq.empty[Path]
      }.get

      def getCertFiles(machineDir: Path): Seq[Path] = {
        logger.debug(s"Looking for certificates to trust under $machineDir")
        // The glob matches .cer and .crt files directly inside the machine folder, without
        // recursion. An error listing a folder is not caught here and propagates out of
        // getRemoteKeyStore.
        val certStream = Files.newDirectoryStream(machineDir, "*.{cer,crt}")
        try certStream.asScala.toList finally certStream.close()
      }

      val cf = CertificateFactory.getInstance("X.509")
      val machineCertPairs = machineDirectories
        .flatMap(machineDir => getCertFiles(machineDir))
        .flatMap(certFile => {
          // Files that cannot be parsed as X.509 are skipped. The alias is the bare file name, so
          // server.crt in two machine folders ends up as one entry holding whichever certificate
          // was stored last.
          def loadCertPair: Option[(String, Certificate)] = Try {
            val in = Files.newInputStream(certFile)
            try cf.generateCertificate(in).asInstanceOf[X509Certificate] finally in.close()
          }
            .toOption.map(cert => certFile.getFileName.toString -> cert)

          loadCertPair
        })

      if (machineCertPairs.isEmpty) {
        logger.warn("Did not find any machine certificates")
      }
      logger.trace(s"Read certificates: $machineCertPairs")
      machineCertPairs.foreach { case (name, cert) => keyStore.setCertificateEntry(name, cert) }
      keyStore
    }
  }

  private def getPortalKeyStore(implicit mat: Materializer, ec: ExecutionContext): Future[KeyStore] = {
    val keyStore = KeyStore.getInstance(KeyStore.getDefaultType)
    keyStore.load(null, null)

    // wmx.trustPortal defaults to true; false returns the empty store without any network call.
    if (!config.getOptional[Boolean]("wmx.trustPortal").getOrElse(true)) {
      logger.warn("Not retrieving hosting server certificate, based on configuration")
      return Future.successful(keyStore)
    }

    // Resolves the portal URL, then captures the certificate served at its sharing/rest/info
    // endpoint, stored under the subject DN string. A failure in either step is recovered to the
    // empty store.
    urlProvider.getPortalUrl.flatMap { portalUrl => {

      def getPortalCertKeyStore = {
        certUtil.getRequestCertificate(s"$portalUrl/sharing/rest/info") map { cert =>
          keyStore.setCertificateEntry(cert.getSubjectX500Principal.toString, cert)
          logger.debug("Got portal cert")
          logger.trace(s"Certificate = $cert")
          keyStore
        }
      }

      getPortalCertKeyStore
    }
    }.recover { case ex =>
      logger.warn("Unable to get portal certificate", ex)
      keyStore
    }
  }

  private def getHostingServerKeyStore(hostingServerUrlProvider: HostingServerUrlProvider)
                                      (implicit mat: Materializer, ec: ExecutionContext): Future[KeyStore] = {
    val keyStore = KeyStore.getInstance(KeyStore.getDefaultType)
    keyStore.load(null, null)
    if (!config.getOptional[Boolean]("wmx.trustHostingServer").getOrElse(true)) {
      logger.debug("Not retrieving hosting server certificate, based on configuration")
      return Future.successful(keyStore)
    }
    // An exception from the provider counts as a null URL. A blank or non-http URL requests a
    // reload and returns the empty store.
    val hostedLayerUrl = Try(hostingServerUrlProvider.getHostingServerBaseUrl).getOrElse(null)
    if (StringUtils.isBlank(hostedLayerUrl) || !hostedLayerUrl.startsWith("http")) {
      logger.debug("Unable to determine hosting server URL. Will reload trusted certificates")
      trustManagersNeedReload = true
      return Future.successful(keyStore)
    }

    // A failed fetch here recovers to the empty store without requesting a reload.
    certUtil.getRequestCertificate(hostedLayerUrl).map { cert =>
      logger.debug("Got hosting server certs. Adding certificate(s) to key store")
      logger.trace(s"Certificate = $cert")
      keyStore.setCertificateEntry(cert.getSubjectX500Principal.toString, cert)
      keyStore
    }.recover { case ex =>
      logger.warn("Unable to get hosting server certificate", ex)
      keyStore
    }
  }

  /**
   * A default-algorithm factory initialised with only this store; returns its first
   * X509TrustManager, or None if it has none.
   */
  private def createTrustManager(keyStore: KeyStore): Option[X509TrustManager] = {
    val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
    tmf.init(keyStore)
    tmf.getTrustManagers.collectFirst {
      case m: X509TrustManager => m
    }
  }
}
