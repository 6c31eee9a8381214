// Stand-in for com.esri.arcgis.datastore.support.ignite.AgsIgniteServer: configures and starts a
// real Apache Ignite server node (ignite-core) in a work folder, with TCP discovery over the given
// host names, persistent data regions and the given WAL mode, and stops it. The admin user and
// password are kept with the settings; the node runs without Ignite authentication.
package com.esri.arcgis.datastore.support.ignite

import java.nio.file.{Files, Paths}

import com.esri.arcgis.discovery.json.{JSONArray, JSONObject}
import org.apache.ignite.cluster.ClusterState
import org.apache.ignite.configuration.{DataRegionConfiguration, DataStorageConfiguration, IgniteConfiguration, WALMode}
import org.apache.ignite.events.EventType
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder
import org.apache.ignite.{Ignite, Ignition}

import scala.collection.JavaConverters._

/** The node settings that callers may read and change before start. */
class AgsIgniteConfigurations(val instanceName: String, val adminUser: String, val adminPassword: String,
                              val hostnames: Seq[String]) {
  private var dataRegions: JSONArray = {
    val region = new JSONObject()
    region.put("name", "default")
    region.put("maxSizeMB", java.lang.Long.valueOf(256L))
    region.put("persistenceEnabled", java.lang.Boolean.TRUE)
    new JSONArray().put(region)
  }
  private var walMode: WALMode = WALMode.LOG_ONLY

  def getDataRegions: JSONArray = dataRegions
  def setDataRegions(regions: JSONArray): Unit = dataRegions = regions
  def getWalMode: WALMode = walMode
  def setWalMode(mode: WALMode): Unit = walMode = mode
}

class AgsIgniteServer(workFolder: String) {
  private var configurations: Option[AgsIgniteConfigurations] = None
  private var ignite: Option[Ignite] = None

  def configureIgniteWithDefaultSetting(instanceName: String, adminUser: String, adminPassword: String,
                                        hostnames: String*): Unit =
    configurations = Some(new AgsIgniteConfigurations(instanceName, adminUser, adminPassword, hostnames))

  def getAgsIgniteConfigurations(): AgsIgniteConfigurations =
    configurations.getOrElse(throw new IllegalStateException("Ignite is not configured"))

  def updateAgsIgniteConfigurations(c: AgsIgniteConfigurations): Unit = configurations = Some(c)

  private def region(o: JSONObject): DataRegionConfiguration = {
    val r = new DataRegionConfiguration()
    r.setName(o.get("name").toString)
    if (o.has("maxSizeMB")) r.setMaxSize(o.get("maxSizeMB").toString.toLong * 1024L * 1024L)
    if (o.has("persistenceEnabled")) r.setPersistenceEnabled(o.get("persistenceEnabled").toString.toBoolean)
    r
  }

  def start(classLoader: ClassLoader): Ignite = {
    val c = getAgsIgniteConfigurations()
    val work = Files.createDirectories(Paths.get(workFolder)).toAbsolutePath

    val ipFinder = new TcpDiscoveryVmIpFinder()
    val hosts = if (c.hostnames.isEmpty) Seq("localhost") else c.hostnames
    ipFinder.setAddresses(hosts.map(h => s"$h:47500..47509").asJava)
    val discovery = new TcpDiscoverySpi()
    discovery.setIpFinder(ipFinder)

    val regions = (0 until c.getDataRegions.length()).map(i => region(c.getDataRegions.get(i).asInstanceOf[JSONObject]))
    val storage = new DataStorageConfiguration()
    regions.headOption.foreach(storage.setDefaultDataRegionConfiguration)
    if (regions.size > 1) storage.setDataRegionConfigurations(regions.tail: _*)
    storage.setWalMode(c.getWalMode)
    storage.setStoragePath(work.resolve("storage").toString)
    storage.setWalPath(work.resolve("wal").toString)
    storage.setWalArchivePath(work.resolve("wal").resolve("archive").toString)

    val cfg = new IgniteConfiguration()
    cfg.setIgniteInstanceName(c.instanceName)
    cfg.setWorkDirectory(work.toString)
    cfg.setClassLoader(classLoader)
    cfg.setDiscoverySpi(discovery)
    cfg.setDataStorageConfiguration(storage)
    cfg.setIncludeEventTypes(EventType.EVT_NODE_JOINED, EventType.EVT_NODE_LEFT)

    val node = Ignition.start(cfg)
    if (regions.exists(_.isPersistenceEnabled)) node.cluster().state(ClusterState.ACTIVE)
    ignite = Some(node)
    node
  }

  def stop(cancel: Boolean): Unit = {
    ignite.foreach(node => Ignition.stop(node.name(), cancel))
    ignite = None
  }
}
