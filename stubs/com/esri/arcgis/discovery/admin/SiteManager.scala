// Stand-in for the site runtime's com.esri.arcgis.discovery.admin package (SiteManager, its cluster
// manager and CertificateManager). The site is a small local folder named by the system property
// "discovery.site.dir" (see LocalSite); without it every lookup throws, as on a machine without
// that server, and the callers' own fallbacks apply.
package com.esri.arcgis.discovery.admin

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path, Paths}

import com.esri.arcgis.discovery.admin.store.{ConfigStore, ConfigStoreFactory}
import com.esri.arcgis.discovery.admin.system.LicenseManager
import com.esri.arcgis.discovery.json.{JSONArray, JSONObject}

/**
 * The local site folder:
 *  - site.json: {"portalProperties": {...}, "tokenManager": {"sharedKey": ...},
 *    "superUser": {"username": ..., "password": ...}, "clusters": {"name": ["machine", ...]},
 *    "machines": {"machine": {"webServerCertificateAlias": ...}}}; every member is optional;
 *  - machines/<machine>/keystore.p12: the machine's key store, machines/<machine>/ (.cer or .crt files):
 *    certificates to trust;
 *  - security/keystore.pass: the key store password file.
 */
object LocalSite {
  val DirProperty = "discovery.site.dir"

  def dir: Path = {
    val d = Option(System.getProperty(DirProperty)).filter(_.trim.nonEmpty)
      .getOrElse(throw new IllegalStateException(s"No site: system property $DirProperty is not set"))
    val p = Paths.get(d).toAbsolutePath
    if (!Files.isDirectory(p)) throw new IllegalStateException(s"No site folder at $p")
    p
  }

  def siteFile: Path = dir.resolve("site.json")

  /** The site's configuration; throws when the site has none. */
  def config: JSONObject = JSONObject.parseObject(new String(Files.readAllBytes(siteFile), StandardCharsets.UTF_8))

  def section(name: String): JSONObject = {
    val c = config
    if (c.has(name)) c.get(name).asInstanceOf[JSONObject]
    else throw new IllegalStateException(s"The site configuration has no $name")
  }
}

class SiteManager private (siteDir: Path) {

  /** A site is ready once its configuration has been written. */
  def isSiteReady: Boolean = Files.isRegularFile(siteDir.resolve("site.json"))

  // (sic) the spelling the callers use
  def getLicenseManger: LicenseManager = new LicenseManager

  def getConfigStore: ConfigStore = ConfigStoreFactory.getConfigStore

  def getClusterManager: ClusterManager = new ClusterManager
}

object SiteManager {
  def getInstance(): SiteManager = new SiteManager(LocalSite.dir)
}

class Cluster(name: String, machines: Array[String]) {
  def getName: String = name
  def getMachines: Array[String] = machines
}

class ClusterManager private[admin] () {
  def getAllClusters: Array[Cluster] = {
    val c = LocalSite.config
    if (!c.has("clusters")) Array.empty
    else {
      val clusters = c.get("clusters").asInstanceOf[JSONObject]
      clusters.keys.map { name =>
        val machines = clusters.get(name).asInstanceOf[JSONArray]
        new Cluster(name, (0 until machines.length()).map(i => machines.get(i).toString).toArray)
      }.toArray
    }
  }
}

object CertificateManager {
  /** The file whose first line is the key store password (plain, or "{crypt}"-prefixed). */
  def KEYSTORE_PASS_FILE_PATH: String = LocalSite.dir.resolve("security").resolve("keystore.pass").toString
}
