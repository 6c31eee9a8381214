/*
 * Adds toScalaFuture to Ignite futures by registering a listener that completes a promise with
 * either the result of get or the exception it throws.
 */
package esri.workflow.utils.distributed

import org.apache.ignite.lang.IgniteFuture

import scala.concurrent.{Future, Promise}
import scala.util.Try

object IgniteFutureHelpers {

  implicit class IgniteFutureUtils[T](igniteFuture: IgniteFuture[T]) {
    def toScalaFuture: Future[T] = {
      val promise = Promise[T]()
      igniteFuture.listen { k =>
        promise.tryComplete(Try(k.get))
      }
      promise.future
    }
  }

  /**
   * Void futures get a separate conversion that discards the null result and yields Unit.
   */
  implicit class IgniteFutureVoidUtils(igniteFuture: IgniteFuture[Void]) {
    def toScalaFuture: Future[Unit] = {
      val promise = Promise[Unit]()
      igniteFuture.listen { k =>
        promise.complete(Try(k.get).map(_ => ()))
      }
      promise.future
    }
  }
}
