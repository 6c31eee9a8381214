// Stand-in for the site runtime's com.esri.arcgis.discovery.util (PathFinder, IPUtil, KeyUtil).
// Paths are folders of the local site (com.esri.arcgis.discovery.admin.LocalSite); without a site
// they throw.
package com.esri.arcgis.discovery.util

import java.net.InetAddress
import java.nio.file.Files

import com.esri.arcgis.discovery.admin.LocalSite
import com.esri.arcgis.discovery.security.Cryptographer

object PathFinder {
  def getDefaultLogHomeDir: String = LocalSite.dir.resolve("logs").toString

  def getDefaultStatsDir: String = LocalSite.dir.resolve("stats").toString

  def getEtcDir(create: Boolean): String = {
    val etc = LocalSite.dir.resolve("etc")
    if (create) Files.createDirectories(etc)
    etc.toString
  }
}

object IPUtil {
  /** The fully qualified name of this machine. */
  def getFQLocalHost: String = InetAddress.getLocalHost.getCanonicalHostName
}

object KeyUtil {
  /** A "{crypt}"-prefixed key is decrypted with the site's key; any other text is a key kept in clear. */
  def decryptKey(encrypted: String): String =
    if (encrypted != null && encrypted.startsWith("{crypt}")) new Cryptographer().decryptWithPrefix(encrypted)
    else encrypted
}
