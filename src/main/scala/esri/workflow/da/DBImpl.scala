/*
 * Singleton `Database` implementation that Guice builds with the config and jobs stores and the
 * feature layer factory. On construction it checks once that the data store is reachable, and it
 * only logs a failure, so the application still starts. The check is not awaited. A stop hook is
 * registered that only logs.
 */
package esri.workflow.da

import java.util.concurrent.TimeUnit

import akka.actor.ActorSystem
import com.google.inject.{Inject, Singleton}
import play.api.{Configuration, Logger}
import play.api.inject.ApplicationLifecycle

import scala.concurrent.duration.{Duration, FiniteDuration}
import scala.concurrent.{ExecutionContext, Future}
import esri.workflow.da.featureLayer.FeatureLayerFactory
import esri.workflow.utils.ExtPropertiesUtils

import scala.util.{Failure, Success, Try}

@Singleton
class DBImpl @Inject()(lifecycle: ApplicationLifecycle, akkaSystem: ActorSystem, client: FeatureLayerFactory,
                       val helpers: DBHelpers, val extPropertyHelpers: ExtPropertyHelpers,
                       val configDB: ConfigDB, val jobsDB: JobsDB, config: Configuration,
                       val extPropertiesUtils: ExtPropertiesUtils)(implicit val ec: ExecutionContext) extends Database {

  private val logger = Logger(this.getClass)
  implicit val timeout: FiniteDuration = Duration.create(30, TimeUnit.SECONDS)

  // make sure able to connect to the DB
  Try(checkStatus()).recover {
    // If `checkStatus` throws before returning a future, the error is logged and replaced with a
    // successful true, so `.get` does not throw and `andThen` does not log the same failure again.
    case e: Throwable =>
      logger.error("Unable to connect to Workflow data store", e)
      Future.successful(true)
  }.get.andThen({
    // A false result and a failed future are both logged; neither stops construction.
    case Success(success) =>
      if (!success) logger.error("Unable to connect to Workflow data store")
    case Failure(ex) => logger.error("Unable to connect to Workflow data store", ex)
  })

  // The hook completes at once and releases nothing.
  lifecycle.addStopHook { () =>
    logger.debug("Shutting down")
    Future.unit
  }

  def checkStatus(): Future[Boolean] = client.checkStatus()

}
