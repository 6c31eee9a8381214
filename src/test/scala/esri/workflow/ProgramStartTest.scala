/*
 * Builds the application from its default configuration, serves it with the Akka HTTP server on a
 * local ephemeral port, and calls it over real HTTP with the JDK client. The portal and hosting
 * hosts start first because their URLs configure the application; afterAll stops server,
 * application and hosts in the reverse order.
 */
package esri.workflow

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}

import com.typesafe.config.ConfigFactory
import esri.workflow.stubs.hosts.{HostStandIns, TestHosts}
import org.scalatest.BeforeAndAfterAll
import org.scalatest.funsuite.AnyFunSuite
import play.api.inject.guice.GuiceApplicationBuilder
import play.api.libs.json.Json
import play.api.{Mode, Play}
import play.core.server.{AkkaHttpServer, ServerConfig}

/** The program's own Guice application (conf/application.conf, its modules and router) served over HTTP. */
class ProgramStartTest extends AnyFunSuite with BeforeAndAfterAll {
  private val hosts = new HostStandIns(ConfigFactory.parseString(TestHosts.freePorts).withFallback(ConfigFactory.load())).start()
  private val app = new GuiceApplicationBuilder()
    .configure("wmx.portalUrl" -> hosts.portalUrl, "wmx.hostingServer" -> hosts.hostingUrl, "wmx.localKeystorePath" -> "target/test-keystore.p12")
    .build()
  /**
   * Port 0 lets the operating system choose a free port; httpPort holds the bound one, which get
   * reads.
   */
  private val server = AkkaHttpServer.fromApplication(app, ServerConfig(port = Some(0), address = "127.0.0.1", mode = Mode.Test))
  private val http = HttpClient.newHttpClient()

  /**
   * Blocks until the response arrives and reads the body as a String; path must begin with a
   * slash.
   */
  private def get(path: String): HttpResponse[String] = http.send(
    HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:${server.httpPort.get}$path")).GET().build(), HttpResponse.BodyHandlers.ofString())

  override def afterAll(): Unit = {
    server.stop()
    Play.stop(app)
    hosts.stop()
  }

  test("the health check answers success and an authorized route answers not licensed") {
    val health = get("/workflow/healthCheck")
    assert(health.statusCode == 200 && (Json.parse(health.body) \ "success").as[Boolean])

    // The token is one the portal host issues for admin, so sign-in succeeds and the 403 comes
    // from the licence check, reported under error.type.
    val job = get(s"/workflow/anyItem/jobs/anyJob?token=${hosts.portal.signIn("admin", "admin.pass")}")
    assert(job.statusCode == 403)
    assert((Json.parse(job.body) \ "error" \ "type").as[String] == "WorkflowNotLicensedException")
  }
}
