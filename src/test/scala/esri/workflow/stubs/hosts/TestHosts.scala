package esri.workflow.stubs.hosts

import java.net.ServerSocket

/** Ports for the host stand-ins of one test suite, free when asked for, so suites and other runs don't clash. */
object TestHosts {
  def freePort(): Int = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }

  def freePorts: String = Seq("portal", "hosting", "data", "h2", "smtp").map(name => s"stubs.$name.port=${freePort()}").mkString(", ")
}
