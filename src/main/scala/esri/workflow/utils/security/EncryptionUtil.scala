package esri.workflow.utils.security

import java.nio.charset.StandardCharsets
import java.security.{KeyStore, MessageDigest}
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.inject.Inject

import com.esri.arcgis.discovery.admin.SiteManager
import com.esri.secure.crypto.{CryptoToolkit, SymmetricCrypto}
import com.google.inject.Singleton
import esri.workflow.WorkflowConstants._
import esri.workflow.exceptions.WorkflowException
import play.api.Logger

import scala.util.Try

@Singleton
class EncryptionUtil @Inject()(keyStoreUtil: KeyStoreUtil,
                               symmetricCrypto: SymmetricCrypto,
                               maybeSiteManager: Option[SiteManager]) {

  /** Internal logger */
  val logger: Logger = Logger(this.getClass)

  /** KeyStore protection parameter */
  lazy private val passwordProtection =
    new KeyStore.PasswordProtection(Security.keystoreEntryPassword.toCharArray)

  /** Secret key factory */
  lazy private val factory = SecretKeyFactory.getInstance("PBE")

  /** Password used to retrieve secret */
  lazy private val password: String = Try(keyStoreUtil.getKeyStorePassword).getOrElse(Security.localKeystorePassword)

  /** Secret key for encrypting / decrypting messages */
  lazy private[utils] val secretKey: Option[Array[Byte]] = Try {
    maybeSiteManager match {
      case Some(siteManager) =>
        logger.debug("Setting the secret key via the site manager")
        val config = siteManager.getConfigStore
        val tokenManagerConfig = config.getTokenManagerConfig
        val sharedKey = tokenManagerConfig.getProperty("sharedKey").getBytes
        // SHA-256 always yields 32 bytes whatever the sharedKey length, so the key size is fixed.
        val digest = MessageDigest.getInstance("SHA-256").digest(sharedKey)
        Some(digest)
      case None =>
        logger.debug("Setting secret key via the JKS")
        val key = getSecretKeyFromJKS
        Some(CryptoToolkit.fromBase64(key))
    }
  }.recover {
    case e: Exception =>
      logger.error("Unable to initialize secret key: ", e)
      None
  }.get

  /**
    * Attempts to retrieve a secret key from the ArcGIS keystore or the local keystore,
    * or stores one if it does not exist.
    *
    * @return A secret key
    */
  private[utils] def getSecretKeyFromJKS: String = {
    // Attempt to retrieve keystore from the ConfigurationStore
    val (sourceKS, isLocal) = keyStoreUtil.getKeyStoreFromConfigStore(password, allowJKS = false)
      .map(ks => {
        logger.trace("Checking for existing secret key in ArcGIS keystore")
        (ks, false)
      })
      .getOrElse({
        logger.trace("Checking for existing secret key in local keystore")
        val ks = keyStoreUtil.getLocalKeyStore(password).getOrElse {
          logger.trace("Creating empty keystore")
          val tempKs = KeyStore.getInstance("pkcs12")
          // load(null, null) initialises an empty keystore. Without it, getEntry and setEntry
          // throw KeyStoreException.
          tempKs.load(null, null)
          tempKs
        }
        (ks, true)
      })

    // Get the existing secret key, or create a new one
    getSecretKeyFromKeystore(sourceKS).getOrElse({
      val key = createNewSecretKey(sourceKS)
      storeKeystore(sourceKS, isLocal)
      key
    })
  }

  /**
    * Retrieves the secret key from the keystore.
    *
    * @param keystore The keystore instance
    * @return Some key as a string, or none if not contained in the keystore
    */
  private def getSecretKeyFromKeystore(keystore: KeyStore): Option[String] = {

    // getEntry returns null when the alias is absent, which Option turns into None. An entry of
    // another type under that alias fails the cast.
    Option(keystore.getEntry(Security.encryptedDataEntry, passwordProtection)
      .asInstanceOf[KeyStore.SecretKeyEntry]).map { entry =>
      logger.trace("Found existing secret key")
      // The base64 key text was stored as the PBE password, so reading the password back returns
      // the same string.
      val keySpec = factory.getKeySpec(entry.getSecretKey, classOf[PBEKeySpec]).asInstanceOf[PBEKeySpec]
      new String(keySpec.getPassword)
    }
  }

  /**
    * Creates a new secret key by using the [[SymmetricCrypto]] instance to generate a byte array
    * and then converting to a base 64 string. Once the key has been generated, it is stored in
    * the keystore instance.
    *
    * @param keystore The keystore instance
    * @return The generated key data
    */
  private def createNewSecretKey(keystore: KeyStore): String = {
    logger.debug("Creating new secret key to be used for encryption")

    // Convert the byte array to a base 64 string
    val secretKey: String = CryptoToolkit.toBase64(symmetricCrypto.generateSecretKeyBytes())
    logger.trace("Generated secret key, storing in keystore")

    // Write to the keystore
    val sk = factory.generateSecret(new PBEKeySpec(secretKey.toCharArray))
    keystore.setEntry(Security.encryptedDataEntry, new KeyStore.SecretKeyEntry(sk), passwordProtection)
    logger.trace("Done storing secret key")

    secretKey
  }

  /**
    * If the passed in keystore is local, writes the keystore to disk. Otherwise the
    * keystore is discarded. This method is used to persist the keystore only if it
    * was created locally. If the keystore is being managed by ArcGIS, then we do not
    * store the key to disk, but just discard.
    *
    * @param keystore The keystore to persist to disk or discard
    * @param isLocal If true, the keystore and key will be persisted. Otherwise, discarded.
    */
  private def storeKeystore(keystore: KeyStore, isLocal: Boolean): Unit = {
    if (isLocal) {
      logger.trace("Writing keystore to disk")
      keyStoreUtil.updateLocalKeyStore(keystore, password)
    } else {
      logger.warn("Discarding temporary use key")
    }
  }

  /**
    * Uses the [[SymmetricCrypto]] instance to encrypt the given string.
    *
    * @param clearTextString The string to be encrypted
    * @return An encrypted string
    */
  def encryptString(clearTextString: String): String = {
    // Fails at each call, not at construction, when the key could not be obtained.
    val sk = secretKey.getOrElse(throw new WorkflowException("Unable to retrieve or generate secret key"))
    val rawBytes = symmetricCrypto.encrypt(clearTextString.getBytes(StandardCharsets.UTF_8), sk)
    val result = new String(rawBytes, StandardCharsets.UTF_8)
    result
  }

  /**
    * Attempts to decrypt using a JKS retrieved key.
    * @param encryptedString The string to decrypt.
    * @return An Option potentially containing the decrypted string.
    */
  def decryptStringJKS(encryptedString: String): Option[String] = {
    // This reads the keystore on every call and ignores secretKey, so it uses the keystore key
    // even when a site manager supplies the cached one. Any Throwable ends as None.
    try {
      val keystoreKey = getSecretKeyFromJKS
      val secretKey = CryptoToolkit.fromBase64(keystoreKey)
      val clearText = new String(symmetricCrypto.decrypt(encryptedString.getBytes(StandardCharsets.UTF_8), secretKey),
        StandardCharsets.UTF_8)
      Some(clearText)
    } catch {
      case e: Throwable =>
        logger.trace(s"Could not decrypt $encryptedString. Expected for upgrade cases. Received error $e")
        None
    }
  }

  /**
    * Uses the [[SymmetricCrypto]] instance to decrypt the given string.
    *
    * @param encryptedString The encrypted string
    * @return The decrypted string, in clear text
    */
  def decryptString(encryptedString: String): String = {
    val sk = secretKey.getOrElse(throw new WorkflowException("Unable to retrieve or generate secret key"))
    new String(symmetricCrypto.decrypt(encryptedString.getBytes(StandardCharsets.UTF_8), sk), StandardCharsets.UTF_8)
  }

  /**
    * Returns a hash of the secret key. This is a one-way function; the key cannot be obtained from
    * the hashed value.
    *
    * @return Hashed string
    */
  def getHashedSecretKey(): String = {
    val digest = MessageDigest.getInstance("SHA-256").digest(
      secretKey.getOrElse(throw new WorkflowException("Secret key is not initialized. Cannot generate hashed key"))
    )

    return new String(digest, StandardCharsets.UTF_8)
  }

}
