package esri.workflow.utils

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

object FutureHelpers {

  /**
   * Lets a failure raised before any future existed be handled like any other failed future.
   */
  implicit class FutureHelpersImplicits[T](t: Try[Future[T]]) {
    def tryToFuture: Future[T] = {
      // get cannot throw here, because recover turns every failure into a Success holding a failed
      // future.
      t.recover { case e => Future.failed(e) }.get
    }
  }

  /**
   * Runs the function for each item one after another, stopping at the
   * first failed future and preserving the order of the results.
   *
   * @param items The items to iterate over
   * @param func Function that executes for each item and returns a future
   * @tparam T Input type
   * @tparam U Return type for the future
   * @return A future containing a sequence of the results, in order, from the input sequence
   */
  def seqFutures[T, U](items: TraversableOnce[T])(func: T => Future[U])(implicit ec: ExecutionContext): Future[Seq[U]] = {
    // Each call starts only after the previous future succeeds, and the first failure skips the
    // rest. Results are prepended and then reversed, so input (a, b) gives (f(a), f(b)). Empty
    // input gives Nil.
    items.foldLeft(Future.successful[List[U]](Nil)) { (f, item) =>
      f.flatMap { x =>
        func(item).map(y => y :: x)
      }
    } map (_.reverse)
  }

  /**
   * Similar to seqFutures, but also allows passing state from one operation to another.
   *
   * @param acc Accumulator with initial starting value
   * @param items The items to iterate over
   * @param func Function that executes for each item and returns a future
   * @tparam T Input type
   * @tparam U Return type for the future
   * @tparam A Type for the accumulator
   * @return A future containing a sequence of the results, in order, from the input sequence
   */
  def foldLeftFutures[T, U, A](acc: A)(items: TraversableOnce[T])(func: (T, A) => Future[(U, A)])(implicit ec: ExecutionContext): Future[(Seq[U], A)] = {
    // Same ordering and stop-on-failure rules as seqFutures. The state returned by one call is
    // handed to the next, and the last state is returned with the results.
    val tmp = items.foldLeft(Future.successful[(List[U], A)]((Nil, acc))) { case (f, item) =>
      f.flatMap { case(x, a) =>
        func(item, a).map { case (y, a2) => ((y :: x), a2) }
      }
    }
    tmp.map(x => (x._1.reverse, x._2))
  }

}
