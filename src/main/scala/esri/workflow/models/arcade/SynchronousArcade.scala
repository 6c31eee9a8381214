package esri.workflow.models.arcade

import java.util.concurrent.TimeoutException

import com.esri.arcgis.arcade.ScriptTimeoutException
import play.api.Configuration

import scala.concurrent.duration.Duration
import scala.concurrent.{Await, Future}
import scala.util.Try

/**
 * Supplies the timeout and the blocking wait used to run asynchronous lookups from synchronous
 * Arcade functions.
 */
trait SynchronousArcade {
  def config: Configuration

  /**
    * Gets the timeout for all arcade expressions, based on
    * the wmx.arcadeExpressionTimeout setting.
    *
    * @return A Duration.
    */
  def timeout: Duration =
    config.get[Duration]("wmx.arcadeExpressionTimeout")

  /**
   * The timeout is resolved implicitly from the caller's scope. WorkflowJobArcadeFunctions
   * declares its configured timeout implicit, so every blockingWait there uses it.
   */
  implicit class AwaitFuture[T](future: Future[T])(implicit timeout: Duration) {
    /**
      * Makes an asynchronous call synchronous, waiting at most the given
      * timeout for the future to return.
      *
      * @return    The return value of the future.
      */
    def blockingWait: T = {
      // Only a TimeoutException becomes a ScriptTimeoutException carrying the timeout in
      // milliseconds. Any other failure is rethrown unchanged by get.
      Try(Await.result(future, timeout)).recover {
        case _: TimeoutException =>
          throw new ScriptTimeoutException(timeout.toMillis.toInt)
      }.get
    }
  }
}
