/*
 * Round-trips text through EncryptionUtil in its two modes. With no SiteManager, the key is kept
 * in a key store file at the path set by wmx.localKeystorePath. With a SiteManager, the key comes
 * from the site's token manager shared key. Each case uses new temporary folders, so no key store
 * exists beforehand.
 */
package esri.workflow.utils.security

import java.nio.file.{FileSystems, Files}

import com.esri.arcgis.discovery.admin.{LocalSite, SiteManager}
import com.esri.secure.crypto.CryptoToolkit
import esri.workflow.utils.WorkflowIPUtil
import org.scalatest.funsuite.AnyFunSuite
import play.api.Configuration

class EncryptionUtilSpec extends AnyFunSuite {

  private def keyStoreUtil(keystore: String) =
    new KeyStoreUtil(FileSystems.getDefault, Configuration("wmx.localKeystorePath" -> keystore),
      new KeyStorePassFileProvider, new WorkflowIPUtil, None)

  /**
   * Being a def, this fetches a symmetric crypto from CryptoToolkit afresh for each
   * EncryptionUtil.
   */
  private def crypto = CryptoToolkit.getInstance.getSymmetricCrypto("sym-gcm", "1")

  test("without a site, text encrypted with the key kept in the local key store decrypts to itself") {
    val keystore = Files.createTempDirectory("ks").resolve("wmx.p12").toString
    val util = new EncryptionUtil(keyStoreUtil(keystore), crypto, None)
    // The space and the non-ASCII letter show that the text survives the trip both ways unchanged.
    val secret = "p@ss wörd"
    val encrypted = util.encryptString(secret)
    assert(encrypted != secret)
    assert(util.decryptString(encrypted) == secret)
    // the key was stored, so a new instance reading the same key store reads the text too
    val again = new EncryptionUtil(keyStoreUtil(keystore), crypto, None)
    // decryptStringJKS returns an Option, unlike decryptString, which returns the String itself.
    assert(again.decryptStringJKS(encrypted).contains(secret))
  }

  test("with a site, the key comes from the site's shared key") {
    val site = Files.createTempDirectory("site")
    Files.write(site.resolve("site.json"), """{"tokenManager": {"sharedKey": "shared"}}""".getBytes("UTF-8"))
    System.setProperty(LocalSite.DirProperty, site.toString)
    try {
      val keystore = Files.createTempDirectory("ks").resolve("wmx.p12").toString
      // SiteManager.getInstance is called only after the property is set, so it sees the temporary
      // site.
      val util = new EncryptionUtil(keyStoreUtil(keystore), crypto, Some(SiteManager.getInstance()))
      val encrypted = util.encryptString("text")
      assert(util.decryptString(encrypted) == "text")
      assert(util.getHashedSecretKey().nonEmpty)
    } finally System.clearProperty(LocalSite.DirProperty)
  }
}
