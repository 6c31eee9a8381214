package esri.workflow.utils.security

import java.io.{ByteArrayInputStream, InputStream}
import java.nio.file.{Files, FileSystem}
import java.security.KeyStore
import javax.inject.Inject

import com.esri.arcgis.discovery.admin.CertificateManager
import com.esri.arcgis.discovery.admin.store.ConfigStore
import com.esri.arcgis.discovery.security.Cryptographer
import esri.workflow.WorkflowConstants
import esri.workflow.utils.WorkflowIPUtil
import org.apache.commons.codec.binary.Hex
import play.api.{Configuration, Logger}

import scala.collection.JavaConverters._
import scala.util.Try

class KeyStorePassFileProvider {
  def apply(): String = CertificateManager.KEYSTORE_PASS_FILE_PATH
}

/**
  * Utility methods for keystores.
  */
class KeyStoreUtil @Inject()(fs: FileSystem,
                             config: Configuration,
                             passFileProvider: KeyStorePassFileProvider,
                             ipUtils: WorkflowIPUtil,
                             maybeConfigStore: Option[ConfigStore]) {
  private val logger = Logger(this.getClass)

  /**
   * Lazy, so the local host name is looked up only when a config store method first needs it.
   */
  private lazy val machineName = ipUtils.getFQLocalHost

  /**
    * Reads configStore.exportKeyStore into a KeyStore object.
    *
    * @param password Key store password.
    * @param allowJKS Whether to allow JKS keystores or not
    * @return KeyStore if ConfigStore is available.
    */
  def getKeyStoreFromConfigStore(password: String, allowJKS: Boolean): Option[KeyStore] = maybeConfigStore.flatMap {
    configStore =>
      // Any failure here, including a wrong password or an unreadable export, is logged and turned
      // into None, so the trailing get does not throw for these.
      Try {
        logger.debug(s"Getting key store from config store for machine $machineName")
        val keyStoreAsBytes = configStore.exportKeyStore(machineName)

        val stream = new ByteArrayInputStream(keyStoreAsBytes)

        // ensure not JKS keystore
        if (!allowJKS && isJKS(keyStoreAsBytes)) {
          logger.debug("Config store keystore is JKS, not using")
          None
        } else {
          val ks = KeyStore.getInstance("pkcs12")
          ks.load(stream, password.toCharArray)
          logger.trace("Successfully loaded key store from config store")
          Some(ks)
        }
      } recover {
        case cause: Throwable =>
          logger.warn("Failed to get key store from config store", cause)
          None
      } get
  }

  /**
   * Compares the first four bytes with the JKS and JCEKS magic numbers; arrays shorter than four
   * bytes never match.
   */
  private def isJKS(bytes: Array[Byte]): Boolean = {
    val jksMagicBytes = Hex.decodeHex("FEEDFEED".toCharArray)
    val jceksMagicBytes = Hex.decodeHex("CECECECE".toCharArray)
    val first4 = bytes.slice(0, 4)
    first4.sameElements(jksMagicBytes) || first4.sameElements(jceksMagicBytes)
  }

  /**
   * The password is by-name and is only evaluated when a config store is present.
   */
  def getServerSSLKeystoreFromConfigStore(password: => String): Option[KeyStore] = for {
    configStore <- maybeConfigStore
    _ = logger.debug("Getting server SSL keystore")
    // JKS is allowed here, so the PKCS12 load below decides whether it succeeds.
    ks <- getKeyStoreFromConfigStore(password, allowJKS = true)
    machineConfig = configStore.getServerMachineConfig(machineName)
    configuredAlias = machineConfig.getWebServerCertificateAlias
    _ = logger.trace(s"AGS keystore contains aliases: ${ks.aliases.asScala.toList.mkString(",")}")
    // determine which cert to use
    alias <- if (ks.containsAlias(configuredAlias) && ks.entryInstanceOf(configuredAlias, classOf[KeyStore.PrivateKeyEntry])) {
      // configured alias is good
      Some(configuredAlias)
    } else if (ks.containsAlias(WorkflowConstants.Security.selfSignedCertificateAlias) &&
      ks.entryInstanceOf(WorkflowConstants.Security.selfSignedCertificateAlias, classOf[KeyStore.PrivateKeyEntry])) {
      // found self signed alias
      Some(WorkflowConstants.Security.selfSignedCertificateAlias)
    } else {
      // look for first PrivateKeyEntry
      logger.info("No configured alias or self signed certificate found. Trying to find first private key entry alias")
      // Last resort; if no entry holds a private key, the whole result is None.
      ks.aliases.asScala.collectFirst {
        case newA if ks.entryInstanceOf(newA, classOf[KeyStore.PrivateKeyEntry]) =>
          newA
      }
    }
    // The alias list is copied with toList before deleting, so the enumeration is not read while
    // entries are removed. Afterwards the keystore holds only the chosen entry.
    _ = logger.trace(s"Found $alias in keystore copy. Removing other entries")
    // remove all other entries from keystore
    _ = ks.aliases.asScala.toList.filterNot(_.equalsIgnoreCase(alias)).foreach(ks.deleteEntry)
    _ = logger.trace(s"Keystore now contains aliases: ${ks.aliases.asScala.toList.mkString(",")}")
  } yield ks

  /**
    * Get KeyStore from local file system.
    *
    * @param password Key store password.
    * @return KeyStore if local key store is available.
    */
  def getLocalKeyStore(password: String): Option[KeyStore] = {
    // Throws if the setting is missing; the same key is used for writing.
    val strPath = config.get[String]("wmx.localKeystorePath")
    val path = fs.getPath(strPath)

    // Both a missing file and a failed load give None; load failures are not logged.
    if (Files.exists(path)) {
      logger.trace(s"Reading keystore from $strPath")
      Try {
        val ks = KeyStore.getInstance("pkcs12")
        val is: InputStream = Files.newInputStream(path)
        try {
          ks.load(is, password.toCharArray)
        } finally {
          if (is != null) is.close()
        }
        Some(ks)
      } getOrElse None
    } else None
  }

  /**
    * Updates the keystore on the file system.
    *
    * @param keyStore Updated KeyStore object.
    * @param password Key store password.
    */
  def updateLocalKeyStore(keyStore: KeyStore, password: String): Unit = {
    val strPath = config.get[String]("wmx.localKeystorePath")
    logger.trace(s"Writing updated keystore to $strPath")
    val path = fs.getPath(strPath)
    // Create parent directories if not present
    if (path.getParent != null) {
      Files.createDirectories(path.getParent)
    }
    // Truncates an existing file, so a failing store leaves it partly written.
    val outStream = Files.newOutputStream(path)
    try {
      keyStore.store(outStream, password.toCharArray)
    } finally {
      if (outStream != null) outStream.close()
    }
  }

  /**
    * Gets the key store password from the password file, or else from the config store's super user.
    *
    * @return Keystore password.
    */
  def getKeyStorePassword: String = {
    val crypto = new Cryptographer

    // Throws whenever there is no config store, even if the password file exists.
    if (maybeConfigStore.isDefined) {
      val path = fs.getPath(passFileProvider())
      if (Files.exists(path)) {
        logger.trace(s"Reading the file $path for key store password.")
        val reader = Files.newBufferedReader(path)
        val tmpPwd = try reader.readLine() finally reader.close()
        // Only the first line of the file is used; the "{crypt}" prefix is passed on to
        // decryptWithPrefix.
        if (tmpPwd.startsWith("{crypt}")) {
          logger.trace("Decrypting password")
          crypto.decryptWithPrefix(tmpPwd)
        } else {
          logger.trace("Password was not encrypted")
          tmpPwd
        }
      } else {
        // encrypt the password
        logger.debug("Using config.superUser to get key store password")
        val usr = maybeConfigStore.get.getSuperUser
        crypto.encrypt(usr.getPassword)
      }
    } else throw new UnsupportedOperationException("Unable to determine key store password")
  }
}
