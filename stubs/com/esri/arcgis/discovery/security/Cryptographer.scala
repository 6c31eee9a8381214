// Stand-in for the site runtime's com.esri.arcgis.discovery.security.Cryptographer: encrypts site
// secrets as "{crypt}" + AES-GCM text, keyed by the SHA-256 of the local site's token manager
// sharedKey (com.esri.arcgis.discovery.admin.LocalSite); without a site it throws.
package com.esri.arcgis.discovery.security

import java.nio.charset.StandardCharsets
import java.security.MessageDigest

import com.esri.arcgis.discovery.admin.LocalSite
import com.esri.secure.crypto.CryptoToolkit

class Cryptographer {
  private val Prefix = "{crypt}"

  private def key: Array[Byte] = {
    val shared = LocalSite.section("tokenManager").optString("sharedKey")
      .getOrElse(throw new IllegalStateException("The site has no shared key"))
    MessageDigest.getInstance("SHA-256").digest(shared.getBytes(StandardCharsets.UTF_8))
  }

  private def crypto = CryptoToolkit.getInstance.getSymmetricCrypto("sym-gcm", "1")

  def encrypt(plain: String): String =
    Prefix + new String(crypto.encrypt(plain.getBytes(StandardCharsets.UTF_8), key), StandardCharsets.US_ASCII)

  def decryptWithPrefix(text: String): String = {
    if (!text.startsWith(Prefix)) throw new IllegalArgumentException("Text is not encrypted")
    new String(crypto.decrypt(text.substring(Prefix.length).getBytes(StandardCharsets.US_ASCII), key), StandardCharsets.UTF_8)
  }
}
