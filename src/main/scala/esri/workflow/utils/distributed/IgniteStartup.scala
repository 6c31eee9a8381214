/*
 * Configures and starts an Ignite server node and returns it to the caller. The work folder and
 * cluster host list come from configuration and the optional site manager. Before start, the
 * server's stored configuration is cut down to one data region with write-ahead logging off. After
 * start, the node logs membership changes and registers a Play stop hook that shuts the node down.
 */
package esri.workflow.utils.distributed

import java.util.concurrent.{Callable, CompletableFuture}

import scala.collection.JavaConverters._
import com.esri.arcgis.datastore.support.ignite.AgsIgniteServer
import com.esri.arcgis.discovery.admin.SiteManager
import com.esri.arcgis.discovery.json.JSONArray
import esri.workflow.utils.logging.LoggerStartup
import esri.workflow.utils.security.EncryptionUtil
import javax.inject.Singleton
import org.apache.ignite.Ignite
import org.apache.ignite.configuration.WALMode
import org.apache.ignite.events.{DiscoveryEvent, EventType}
import play.api.{Configuration, Environment, Logger}
import play.api.inject.ApplicationLifecycle

import scala.concurrent.ExecutionContext

@Singleton
class IgniteStartup {

  // Construct a logger instance to log output
  val logger: Logger = Logger(this.getClass)

  private[utils] def getAgsIgniteServer(workfolder: String) = new AgsIgniteServer(workfolder)

  def create(env: Environment,
             configuration: Configuration,
             applicationLifecycle: ApplicationLifecycle,
             loggerStartup: LoggerStartup,
             encryptionUtil: EncryptionUtil,
             maybeSiteManager: Option[SiteManager])(implicit ec: ExecutionContext) = {

    // The default work folder is an igniteWork directory beside the config file; for
    // config.file=/opt/app/conf/app.conf it is /opt/app/conf/igniteWork.
    val defaultDataDir: String = {
      configuration.getOptional[String]("config.file") match {
        case Some(path) =>
          java.nio.file.Paths.get(path).getParent.resolve("igniteWork").toString
        case None =>
          "/temp/igniteWork"
      }
    }
    logger.debug(s"Default data dir: $defaultDataDir")

    // Ignite distributed work folder
    val workFolder = configuration.getOptional[String]("wmx.distributed.workFolder").getOrElse(defaultDataDir)
    logger.debug(s"Ignite work folder: $workFolder")

    val agsIgniteServer = getAgsIgniteServer(workFolder)

    val instanceName = "wmx_ignite_cluster"
    val adminUserName = "wmxAdminUser"
    val adminPassword = encryptionUtil.getHashedSecretKey()

    // With a site manager, the hosts are the machines of every cluster it reports, flattened into
    // one sequence; without one, only localhost is used, so the node runs alone.
    val hostnames = maybeSiteManager match {
      case Some(siteManager) =>
        siteManager.getClusterManager.getAllClusters.toSeq.flatMap { cluster =>
          cluster.getMachines.toSeq
        }
      case None =>
        logger.error("Cannot get site manager. This node will be configured as a single node.")
        Seq("localhost")
    }

    agsIgniteServer.configureIgniteWithDefaultSetting(instanceName, adminUserName, adminPassword, hostnames: _*)

    val currentConfig = agsIgniteServer.getAgsIgniteConfigurations()

    // Replaces the region list with a new array holding only its first entry.
    val defaultRegion = new JSONArray()
    defaultRegion.put(currentConfig.getDataRegions.get(0))
    currentConfig.setDataRegions(defaultRegion)
    val walMode = WALMode.NONE
    currentConfig.setWalMode(walMode)

    // The edited settings are written back before start so the node launches with them.
    agsIgniteServer.updateAgsIgniteConfigurations(currentConfig)

    logger.debug(s"Nodes within cluster: $hostnames")

    val i: Ignite = agsIgniteServer.start(env.classLoader)
    logger.debug(s"Ignite server started")
    // Renders each node as its id followed by its comma-separated host names, one node per line.
    def getNodeState() = i.cluster().nodes().iterator().asScala.map(x => s"${x.id}: (${x.hostNames().iterator().asScala.mkString(", ")})").mkString("\n")
    logger.debug(s"Node ${i.cluster().localNode().id()} was started. Current Ignite cluster size = ${i.cluster().nodes().size()}. Nodes =\n${getNodeState()}")
    i.events.localListen(new org.apache.ignite.lang.IgnitePredicate[DiscoveryEvent] {
      override def apply(event: DiscoveryEvent): Boolean = {
        logger.debug(s"Node ${event.eventNode().id()} joined or left. Current Ignite cluster size = ${i.cluster().nodes().size()}. Nodes =\n${getNodeState()}")
        // Returning true keeps the listener registered for later join and leave events.
        true
      }
    }, EventType.EVT_NODE_JOINED, EventType.EVT_NODE_LEFT)

    val stopHookCallable = new Callable[CompletableFuture[Null]] {
      override def call(): CompletableFuture[Null] = {
        logger.debug(s"Stopping ignite server")
        // Stops the server with false as its argument, closes the Ignite instance, and signals
        // completion with an already completed future.
        agsIgniteServer.stop(false)
        i.close()
        CompletableFuture.completedFuture(null)
      }
    }
    applicationLifecycle.asJava.addStopHook(stopHookCallable)
    i
  }
}
