/*
 * Builds the injectable ConfigDB implementation that Guice constructs, exposing as public vals its
 * feature layer client, DB and extended property helpers, string, config and extended property
 * utilities, async cache and encryption utility.
 */
package esri.workflow.da

import com.google.inject.Inject
import esri.workflow.da.featureLayer.FeatureLayerFactory
import esri.workflow.utils.security.EncryptionUtil
import esri.workflow.utils.{ConfigUtils, ExtPropertiesUtils, WMXStringUtils}
import play.api.cache.AsyncCacheApi

import scala.concurrent.ExecutionContext

/**
  * BUSINESS SERVICE: Config DB Service Class
  * This class contains all methods for Workflow manager engine configuration
  */
class ConfigDBImpl @Inject()(val client: FeatureLayerFactory,
                             val helpers: DBHelpers,
                             val extPropertyHelpers: ExtPropertyHelpers,
                             val stringUtils: WMXStringUtils,
                             val configUtils: ConfigUtils,
                             val extPropertiesUtils: ExtPropertiesUtils,
                             val cache: AsyncCacheApi,
                             val encryptionUtils: EncryptionUtil
                            )(implicit _ec: ExecutionContext) extends ConfigDB {

  /**
   * Republishes the constructor's implicit context as a stable member named ec, so Future
   * operations in this class and its ConfigDB members can resolve it implicitly.
   */
  implicit val ec: ExecutionContext = _ec
}
