// Stands in for every outside host the program talks to, started together: the portal (PortalStandIn), the hosting
// server with the workflow item's feature services (ArcGISServerStandIn over one H2 database), a second ArcGIS server
// for the data sources that steps reach (feature layers, version management, validation, GP), the H2 TCP server that
// opens those databases to JdbcClient, and an SMTP server (GreenMail). Ports and keys come from settings (system
// properties or the application config; defaults below):
//   stubs.portal.port 7080   -> wmx.portalUrl     = http://localhost:7080/portal
//   stubs.hosting.port 7081  -> wmx.hostingServer = http://localhost:7081/server
//   stubs.data.port 7082        data-source services and GP tasks under http://localhost:7082/server/rest/services/...
//   stubs.h2.port 7092          H2 TCP server (JDBC URLs come from {hosting}/admin/data/findItems)
//   stubs.smtp.port 7025        SMTP (settings smtpServer=localhost, smtpPort=7025)
//   stubs.trustKey              the webgisServerTrustKey the hosting server accepts (default: wmx.webgisServerTrustKey)
//   stubs.usersFile             the portal's users and groups (default stubs/esri/workflow/stubs/hosts/users.json)
//   stubs.workflowServerUrl     the federated workflow server the portal lists and its scheduler calls to run the Workflow
//                               scheduled tasks when they come due (default http://localhost:9000/workflow)
//   stubs.maxActiveTasks 25     active scheduled tasks a user may have
// Run: java -cp <classpath> esri.workflow.stubs.hosts.HostStandIns  (see README); tests use new HostStandIns().start().
package esri.workflow.stubs.hosts

import java.nio.file.{Files, Paths}

import com.icegreen.greenmail.util.{GreenMail, ServerSetup}
import com.typesafe.config.{Config, ConfigFactory}
import org.h2.tools.{Server => H2Server}
import play.api.libs.json.{JsObject, Json}

class HostStandIns(config: Config = ConfigFactory.load()) {
  private def setting(key: String, default: String): String = if (config.hasPath(key)) config.getString(key) else default
  private def intSetting(key: String, default: Int): Int = setting(key, default.toString).toInt

  val portalPort: Int = intSetting("stubs.portal.port", 7080)
  val hostingPort: Int = intSetting("stubs.hosting.port", 7081)
  val dataPort: Int = intSetting("stubs.data.port", 7082)
  val h2Port: Int = intSetting("stubs.h2.port", 7092)
  val smtpPort: Int = intSetting("stubs.smtp.port", 7025)
  val trustKey: String = setting("stubs.trustKey", setting("wmx.webgisServerTrustKey", "standin-trust-key"))
  private val usersFile: JsObject = Json.parse(Files.readAllBytes(Paths.get(setting("stubs.usersFile", "stubs/esri/workflow/stubs/hosts/users.json")))).as[JsObject]
  private val dbPassword = StandInServer.newId()

  val hostingStore = new FeatureServiceStore(s"hosting$hostingPort", "wmx", dbPassword)
  val dataStore = new FeatureServiceStore(s"datasources$dataPort", "wmx", dbPassword)
  private var portalRef: Option[PortalStandIn] = None
  private def tokenUser(t: String): Option[String] = portalRef.flatMap(_.tokenUser(t))
  val hosting = new ArcGISServerStandIn(hostingPort, hostingStore, trustKey, tokenUser, hostingStore.remoteUrl(h2Port))
  val data = new ArcGISServerStandIn(dataPort, dataStore, trustKey, tokenUser, dataStore.remoteUrl(h2Port))
  val portal = new PortalStandIn(portalPort, usersFile, hosting, setting("stubs.workflowServerUrl", "http://localhost:9000/workflow"), intSetting("stubs.maxActiveTasks", 25))
  portalRef = Some(portal)
  val smtp = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
  private var h2: Option[H2Server] = None

  def portalUrl: String = portal.portalUrl
  def hostingUrl: String = hosting.baseUrl
  def dataUrl: String = data.baseUrl

  def start(): HostStandIns = {
    h2 = Some(H2Server.createTcpServer("-tcpPort", h2Port.toString).start())
    hosting.start()
    data.start()
    portal.start()
    smtp.start()
    this
  }

  def stop(): Unit = {
    portal.stop()
    hosting.stop()
    data.stop()
    smtp.stop()
    h2.foreach(_.stop())
    h2 = None
    hostingStore.close()
    dataStore.close()
  }
}

object HostStandIns {
  def main(args: Array[String]): Unit = {
    val s = new HostStandIns().start()
    sys.addShutdownHook(s.stop())
    println(s"portal  ${s.portalUrl}  (wmx.portalUrl)")
    println(s"hosting ${s.hostingUrl}  (wmx.hostingServer; trust key ${s.trustKey})")
    println(s"data    ${s.dataUrl}/rest/services/...")
    println(s"h2      tcp://localhost:${s.h2Port}")
    println(s"smtp    localhost:${s.smtpPort}")
    Thread.currentThread().join()
  }
}
