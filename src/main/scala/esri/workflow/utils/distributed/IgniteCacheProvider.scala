/*
 * Builds the Play cache for one named Ignite cache on first request, after Guice has filled the
 * injected fields, and reuses that instance afterwards.
 */
package esri.workflow.utils.distributed

import javax.inject.{Inject, Provider}

import akka.actor.ActorSystem
import org.apache.ignite.Ignite
import play.api.Configuration
import play.api.cache.AsyncCacheApi

import scala.concurrent.ExecutionContext

class IgniteCacheProvider(name: String) extends Provider[AsyncCacheApi] {
  @Inject private var ignite: Ignite = _
  @Inject private var configuration: Configuration = _
  @Inject private var actorSystem: ActorSystem = _
  @Inject private var defaultEc: ExecutionContext = _

  /**
   * Uses the dispatcher named by play.cache.dispatcher if it is configured, otherwise the injected
   * default execution context.
   */
  private lazy val ec: ExecutionContext = configuration.getOptional[String]("play.cache.dispatcher").map { dispatcherName =>
    actorSystem.dispatchers.lookup(dispatcherName)
  }.getOrElse(this.defaultEc)

  lazy val get: AsyncCacheApi = new IgniteCacheApi(ignite.getOrCreateCache(name))(ec)
}
