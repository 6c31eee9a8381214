/*
 * Starts the whole application in Prod mode from conf/distributed.conf, pointed at local portal
 * and hosting hosts on free ports, and checks that it binds the distributed timer and answers the
 * health check. The hosts start first because their URLs are part of the application's
 * configuration, and afterAll stops the application before them.
 */
package esri.workflow

import com.typesafe.config.ConfigFactory
import esri.workflow.stubs.hosts.{HostStandIns, TestHosts}
import esri.workflow.utils.distributed.{DistributedTimerProxy, TimerService}
import org.scalatest.BeforeAndAfterAll
import org.scalatest.funsuite.AnyFunSuite
import play.api.http.{HeaderNames, Status}
import play.api.inject.guice.GuiceApplicationBuilder
import play.api.test._
import play.api.{Configuration, Mode, Play}

/** The program's modules with DistributedDataProvider (conf/distributed.conf): it starts an Ignite node and answers. */
class DistributedStartTest extends AnyFunSuite with BeforeAndAfterAll
  with RouteInvokers with ResultExtractors with Writeables with HeaderNames with Status with DefaultAwaitTimeout {
  /**
   * The free-port settings take precedence over the loaded configuration, so each run binds fresh
   * ports; start() returns the running hosts whose URLs the builder below reads.
   */
  private val hosts = new HostStandIns(ConfigFactory.parseString(TestHosts.freePorts).withFallback(ConfigFactory.load())).start()
  // Prod mode, as ProdServerStart runs it: Guice then makes every singleton at start.
  private val app = new GuiceApplicationBuilder().in(Mode.Prod)
    .loadConfig(env => Configuration.load(env, Map("config.file" -> "conf/distributed.conf")))
    .configure("wmx.portalUrl" -> hosts.portalUrl, "wmx.hostingServer" -> hosts.hostingUrl,
      "wmx.localKeystorePath" -> "target/test-keystore.p12", "wmx.distributed.workFolder" -> "target/test-ignite-work",
      "play.http.secret.key" -> "distributed-start-test-secret-of-32-bytes")
    .build()

  override def afterAll(): Unit = {
    // The application goes down before the hosts it was configured to call.
    Play.stop(app)
    hosts.stop()
  }

  test("the program starts with DistributedDataProvider and answers the health check") {
    // The class of the injected TimerService shows that the bindings from the distributed
    // configuration took effect.
    assert(app.injector.instanceOf[TimerService].isInstanceOf[DistributedTimerProxy])
    // route calls the router in-process with no HTTP server; .get fails the test if no route
    // matches the path.
    val health = route(app, FakeRequest("GET", "/workflow/healthCheck")).get
    assert(status(health) == 200 && (contentAsJson(health) \ "success").as[Boolean])
  }
}
