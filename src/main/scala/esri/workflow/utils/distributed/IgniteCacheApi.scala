/*
 * Adapts one Ignite cache to Play's asynchronous cache interface. Each operation starts an Ignite
 * async call and turns its future into a Scala future through the implicit conversions in
 * IgniteFutureHelpers. Writes with a finite expiration go through a view of the cache that carries
 * a creation-based expiry policy, while reads and removals use the plain cache.
 */
package esri.workflow.utils.distributed

import java.util.concurrent.TimeUnit
import javax.cache.expiry.CreatedExpiryPolicy

import akka.Done
import org.apache.ignite.IgniteCache
import play.api.Logger
import play.api.cache.AsyncCacheApi

import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration.Duration
import scala.reflect.ClassTag
import IgniteFutureHelpers._
import javax.{cache => jcache}

class IgniteCacheApi(igniteCache: IgniteCache[String, Any])(implicit val ec: ExecutionContext) extends AsyncCacheApi {

  private val logger = Logger(this.getClass)

  /**
   * A finite duration such as 30 seconds becomes a 30000 ms policy counted from the entry's
   * creation; an infinite duration returns the underlying cache, so the entry is not expired by
   * time.
   */
  private def cacheWithExpiry(expiration: Duration): IgniteCache[String, Any] = {
    if (expiration.isFinite())
      igniteCache.withExpiryPolicy(new CreatedExpiryPolicy(new jcache.expiry.Duration(TimeUnit.MILLISECONDS, expiration.toMillis)))
    else
      igniteCache
  }

  override def set(key: String, value: Any, expiration: Duration): Future[Done] = {
    cacheWithExpiry(expiration).putAsync(key, value).toScalaFuture.map(_ => Done)
  }

  override def remove(key: String): Future[Done] = {
    igniteCache.removeAsync(key).toScalaFuture.map(_ => Done)
  }

  override def getOrElseUpdate[A: ClassTag](key: String, expiration: Duration)(orElse: => Future[A]): Future[A] = {
    // Optimizing for when the key is already in the cache.
    //   1. Just use get
    //   2. if value for key doesn't exist, use orElse to generate the value
    //   3. Put the value only if absent in case there is another competing put
    for {
      oldVal <- igniteCache.getAsync(key).toScalaFuture
      // Ignite returns null for a missing key, which is what sends control into computing the
      // value.
      newVal <- if (oldVal == null) {
        for {
          x <- orElse
          wasAdded <- cacheWithExpiry(expiration).putIfAbsentAsync(key, x).toScalaFuture
        } yield {
          // When another writer inserted first, the cache keeps that writer's value, but this call
          // still returns the locally computed x.
          if (!wasAdded) logger.debug("Duplicate value computed for cache and discarded.")
          x
        }
      } else Future.successful(oldVal.asInstanceOf[A])
    } yield newVal
  }

  override def get[T: ClassTag](key: String): Future[Option[T]] = {
    // Option(x) maps a null result to None, so an absent key yields None rather than Some(null).
    igniteCache.getAsync(key).toScalaFuture.map(x => Option(x).asInstanceOf[Option[T]])
  }

  override def removeAll(): Future[Done] = {
    igniteCache.removeAllAsync().toScalaFuture.map(_ => Done)
  }
}
