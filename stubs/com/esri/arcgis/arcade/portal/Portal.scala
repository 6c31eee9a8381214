// Stand-in for com.esri.arcgis.arcade.portal (PortalManager, PortalClient): the portals an
// evaluator may reach, each through a client that fetches a REST path as text.
package com.esri.arcgis.arcade.portal

import java.io.Closeable
import java.net.URI

abstract class PortalClient(val baseUri: URI) extends Closeable {
  /** The body of GET {portal}/sharing/rest/{path}. */
  def get(path: String): String

  override def close(): Unit = ()
}

class PortalManager {
  private var clients = Vector.empty[PortalClient]

  def addPortal(client: PortalClient): Unit = clients :+= client
}
