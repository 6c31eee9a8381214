// Stand-in for the site runtime's com.esri.arcgis.discovery.admin.store (ConfigStore,
// ConfigStoreFactory and the configuration objects it hands out), read from the local site folder
// (com.esri.arcgis.discovery.admin.LocalSite). Without a site folder every lookup throws.
package com.esri.arcgis.discovery.admin.store

import java.nio.file.{Files, Path}
import java.util.Properties

import com.esri.arcgis.discovery.admin.LocalSite
import com.esri.arcgis.discovery.json.JSONObject

class ConfigStore private[store] (siteDir: Path) {

  def getSecurityConfig: SecurityConfig = new SecurityConfig

  def getTokenManagerConfig: TokenManagerConfig = new TokenManagerConfig(LocalSite.section("tokenManager"))

  /** The machine's key store as stored in the site (PKCS12 bytes). */
  def exportKeyStore(machineName: String): Array[Byte] =
    Files.readAllBytes(siteDir.resolve("machines").resolve(machineName).resolve("keystore.p12"))

  def getServerMachineConfig(machineName: String): ServerMachineConfig = {
    val machines = LocalSite.section("machines")
    if (!machines.has(machineName)) throw new NoSuchElementException(s"Machine $machineName is not in the site")
    new ServerMachineConfig(machines.get(machineName).asInstanceOf[JSONObject])
  }

  def getSuperUser: SuperUser = new SuperUser(LocalSite.section("superUser"))

  def getConfigStoreConnection: ConfigStoreConnection = new ConfigStoreConnection(siteDir)
}

object ConfigStoreFactory {
  def getConfigStore: ConfigStore = new ConfigStore(LocalSite.dir)
}

class SecurityConfig private[store] () {
  /** The portal properties, or null when the site is not federated with a portal. */
  def getPortalProperties: JSONObject = {
    val c = LocalSite.config
    if (c.has("portalProperties")) c.get("portalProperties").asInstanceOf[JSONObject] else null
  }
}

class TokenManagerConfig private[store] (props: JSONObject) {
  /** The named property, or null when it is not set. */
  def getProperty(name: String): String = props.optString(name).orNull
}

class ServerMachineConfig private[store] (machine: JSONObject) {
  def getWebServerCertificateAlias: String = machine.get("webServerCertificateAlias").toString
}

class SuperUser private[store] (user: JSONObject) {
  def getPassword: String = user.get("password").toString
}

class ConfigStoreConnection private[store] (siteDir: Path) {
  def toProperties: Properties = {
    val p = new Properties()
    p.setProperty("type", "FILESYSTEM")
    p.setProperty("connectionString", siteDir.toString)
    p
  }
}
