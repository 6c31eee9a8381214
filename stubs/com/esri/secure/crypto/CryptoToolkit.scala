// Stand-in for the com.esri.secure.crypto toolkit (CryptoToolkit, SymmetricCrypto): AES-GCM over
// javax.crypto with 256-bit keys. Encrypted output is text-safe (Base64 of IV + ciphertext + tag),
// since callers keep it as a UTF-8 string and hand its bytes back to decrypt.
package com.esri.secure.crypto

import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.{GCMParameterSpec, SecretKeySpec}

class CryptoToolkit private () {
  def getSymmetricCrypto(algorithm: String, version: String): SymmetricCrypto = algorithm match {
    case "sym-gcm" => new SymmetricCrypto
    case other => throw new IllegalArgumentException(s"Unsupported symmetric algorithm $other (version $version)")
  }
}

object CryptoToolkit {
  private lazy val instance = new CryptoToolkit

  def getInstance: CryptoToolkit = instance

  def toBase64(bytes: Array[Byte]): String = Base64.getEncoder.encodeToString(bytes)

  def fromBase64(text: String): Array[Byte] = Base64.getDecoder.decode(text.trim)
}

class SymmetricCrypto private[crypto] () {
  private val random = new SecureRandom()
  private val KeyBytes = 32
  private val IvBytes = 12
  private val TagBits = 128

  def generateSecretKeyBytes(): Array[Byte] = {
    val key = new Array[Byte](KeyBytes)
    random.nextBytes(key)
    key
  }

  /** Returns the ASCII bytes of Base64(IV + ciphertext + tag). */
  def encrypt(plain: Array[Byte], key: Array[Byte]): Array[Byte] = {
    val iv = new Array[Byte](IvBytes)
    random.nextBytes(iv)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TagBits, iv))
    val sealedBytes = cipher.doFinal(plain)
    Base64.getEncoder.encode(iv ++ sealedBytes)
  }

  /** Takes what encrypt returned; fails when the key is wrong or the text was altered. */
  def decrypt(cipherText: Array[Byte], key: Array[Byte]): Array[Byte] = {
    val raw = Base64.getDecoder.decode(new String(cipherText, StandardCharsets.US_ASCII).trim)
    if (raw.length <= IvBytes) throw new IllegalArgumentException("Cipher text is too short")
    val (iv, sealedBytes) = raw.splitAt(IvBytes)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TagBits, iv))
    cipher.doFinal(sealedBytes)
  }
}
