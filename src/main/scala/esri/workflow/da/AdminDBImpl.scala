/*
 * Provides a concrete AdminDB whose collaborators (feature-layer factory, JDBC client, async
 * cache, configuration and helpers) all arrive through Guice constructor injection.
 */
package esri.workflow.da

import com.google.inject.Inject

import esri.workflow.da.featureLayer.FeatureLayerFactory
import esri.workflow.da.jdbc.JdbcClient
import esri.workflow.utils.{ ExtPropertiesUtils, WMXStringUtils }
import play.api.cache.AsyncCacheApi
import play.api.{ Configuration, Environment }

import scala.concurrent.ExecutionContext

/**
 * Every parameter is a public val; the implicit ExecutionContext compiles into the same
 * constructor, so Guice injects it too.
 */
class AdminDBImpl @Inject() (
    val client: FeatureLayerFactory,
    val helpers: DBHelpers,
    val env: Environment,
    val stringUtils: WMXStringUtils,
    val jdbcClient: JdbcClient,
    val cache: AsyncCacheApi,
    val extPropertiesUtils: ExtPropertiesUtils,
    val extPropertyHelpers: ExtPropertyHelpers,
    val config: Configuration
)(implicit val ec: ExecutionContext) extends AdminDB
