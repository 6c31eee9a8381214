/*
 * Supplies ArcGIS-related dependencies to Guice: an optional site manager, an optional config
 * store, a symmetric crypto instance and geometry operators. The two Option providers follow one
 * rule. When the NOAGSSERVER environment variable is set, or the lookup throws, they log a warning
 * and yield None instead of failing injector startup, so consumers must handle a missing server.
 * Both are singletons, so each lookup runs at most once per injector.
 */
package esri.workflow.utils.inject

import javax.inject.Singleton

import com.esri.arcgis.discovery.admin.SiteManager
import com.esri.arcgis.discovery.admin.store.{ConfigStore, ConfigStoreFactory}
import com.esri.core.geometry._
import com.esri.secure.crypto.{CryptoToolkit, SymmetricCrypto}
import com.google.inject.{AbstractModule, Provides}
import esri.workflow.utils.logging.LoggerStartup
import play.api.Logger

import scala.util.Try

class AGSProviders extends AbstractModule {

  private val ENV_VAR = "NOAGSSERVER"

  private lazy val logger = Logger(this.getClass)

  @Provides @Singleton
  def provideSiteManager(): Option[SiteManager] = {
    // Only the presence of the variable matters; its value is never read.
    if(!System.getenv().containsKey(ENV_VAR)) {
      // Try captures non-fatal lookup errors and recover turns them into None, so the trailing get
      // does not throw for them.
      Try(SiteManager.getInstance()).map(Some(_)).recover { case t: Throwable =>
        logger.debug(s"Got exception when trying to get site manager: $t")
        logger.warn("No ArcGIS Server installation detected. This is not supported in a production environment")
        None
      }.get
    } else {
      logger.warn("No ArcGIS Server installation detected. This is not supported in a production environment")
      None
    }
  }

  @Provides @Singleton
  def provideConfigStore(): Option[ConfigStore] = {
    if(!System.getenv().containsKey(ENV_VAR)) {
      Try(ConfigStoreFactory.getConfigStore).map(Some(_)).recover { case t: Throwable =>
        logger.debug(s"Got exception when trying to get config store: $t")
        logger.warn("No ArcGIS Server installation detected. This is not supported in a production environment")
        None
      }.get
    } else {
      logger.warn("No ArcGIS Server installation detected. This is not supported in a production environment")
      None
    }
  }

  /**
   * This is not a singleton, so the toolkit is asked again for each injection point.
   */
  @Provides
  def provideSymmetricCrypto(): SymmetricCrypto = {
    val cryptoToolkit = CryptoToolkit.getInstance
    cryptoToolkit.getSymmetricCrypto("sym-gcm", "1")
  }

  @Provides
  def provideOperatorBuffer(): OperatorBuffer = {
    OperatorBuffer.local()
  }

  @Provides
  def provideOperatorGeneralize(): OperatorGeneralize = {
    OperatorGeneralize.local()
  }

  @Provides
  def provideOperatorProject(): OperatorProject = {
    OperatorProject.local()
  }

  @Provides
  def provideOperatorImportFromGeoJson(): OperatorImportFromGeoJson = {
    OperatorImportFromGeoJson.local()
  }

  override def configure(): Unit = {
    // Eager binding builds LoggerStartup when the injector starts rather than on first use.
    bind(classOf[LoggerStartup]).asEagerSingleton()
  }

}
