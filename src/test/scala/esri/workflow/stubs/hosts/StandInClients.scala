package esri.workflow.stubs.hosts

import akka.actor.ActorSystem
import akka.stream.Materializer
import com.github.benmanes.caffeine.cache.{AsyncCache, Caffeine}
import com.typesafe.config.ConfigFactory
import esri.workflow.da.featureLayer.HostingServerUrlProvider
import esri.workflow.models.portal._
import esri.workflow.utils._
import esri.workflow.utils.arcgisClient.ArcGISClient
import org.scalatest.{BeforeAndAfterAll, Suite}
import play.api.cache.caffeine.CaffeineCacheApi
import play.api.libs.ws.ahc.AhcWSClient
import play.api.{Configuration, Environment}
import play.cache.caffeine.NamedCaffeineCache

import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext, Future}

/** The host stand-ins of one suite on free ports, and the program's portal clients pointed at them. */
trait StandInClients extends BeforeAndAfterAll { this: Suite =>
  val hosts: HostStandIns = new HostStandIns(ConfigFactory.parseString(
    s"${TestHosts.freePorts}, stubs.trustKey=test-trust")
    .withFallback(ConfigFactory.load())).start()
  implicit val system: ActorSystem = ActorSystem("stand-in-clients")
  implicit val ec: ExecutionContext = system.dispatcher
  val ws: AhcWSClient = AhcWSClient()(Materializer(system))
  val client: ArcGISClient = new ArcGISClient {
    def url(url: String): Future[play.api.libs.ws.WSRequest] = Future.successful(ws.url(url))
    def close(): Unit = ()
  }
  val config: Configuration = Configuration(ConfigFactory.parseString(
    s"""wmx.portalUrl="${hosts.portalUrl}", wmx.hostingServer="${hosts.hostingUrl}", wmx.portalSecretKey=secret, wmx.webgisServerTrustKey=test-trust""")
    .withFallback(ConfigFactory.load()))
  def cache = new CaffeineCacheApi(new NamedCaffeineCache[Any, Any]("test", Caffeine.newBuilder().buildAsync[AnyRef, AnyRef]().asInstanceOf[AsyncCache[Any, Any]]))(ec)
  val portalUrls = new PortalUrlProvider(config, None, ec)
  val hostingUrls = new HostingServerUrlProvider(None, config)
  val tokens = new PortalTokenHelper(None, config, cache, client, portalUrls, hostingUrls, new WorkflowIPUtil,
    new WorkflowServerUrlProvider(client, portalUrls)(ec))(ec)
  val content = new PortalContentClientImpl(client, portalUrls, tokens, Environment.simple(), ec)
  val token: String = hosts.portal.signIn("admin", "admin.pass")

  def await[T](f: Future[T]): T = Await.result(f, 60.seconds)

  override def afterAll(): Unit = {
    ws.close()
    await(system.terminate())
    hosts.stop()
  }
}
