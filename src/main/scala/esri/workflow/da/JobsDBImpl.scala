/*
 * Gathers the dependencies JobsDB needs through Guice constructor injection and keeps each one as
 * a public val on the instance.
 */
package esri.workflow.da

import com.google.inject.Inject
import esri.workflow.da.featureLayer.FeatureLayerFactory
import esri.workflow.utils._
import javax.inject.Singleton
import play.api.Configuration
import play.api.cache.AsyncCacheApi

import scala.concurrent.ExecutionContext

@Singleton
class JobsDBImpl @Inject() (
  val client: FeatureLayerFactory,
  val helpers: DBHelpers,
  val extPropertyHelpers: ExtPropertyHelpers,
  val extPropertiesUtils: ExtPropertiesUtils,
  val cache: AsyncCacheApi,
  val geomUtils: GeomUtils,
  val stringUtils: WMXStringUtils,
  val dateTimeFactory: ZonedDateTimeFactory,
  val atomicSequenceApi: AtomicSequenceApi,
  val config: Configuration)(implicit _ec: ExecutionContext) extends JobsDB {
  /**
   * Copies the implicit constructor parameter into a public val named ec, so the execution context
   * can be reached as a member of the instance.
   */
  val ec: ExecutionContext = _ec
}
