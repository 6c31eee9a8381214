/*
 * Binds FeatureLayerFactory to one FeatureLayerFactoryImpl, built from the hosting-server URL
 * provider, token helper, ArcGIS client and async cache, with the implicit execution context
 * passed through.
 */
package esri.workflow.utils.inject

import com.google.inject.{AbstractModule, Provides}
import esri.workflow.da.featureLayer.{FeatureLayerFactory, FeatureLayerFactoryImpl, HostingServerUrlProvider}
import esri.workflow.utils._
import esri.workflow.utils.arcgisClient.ArcGISClient
import javax.inject.Singleton

import play.api.cache.AsyncCacheApi
import play.api.{Configuration, Logger}

import scala.concurrent.ExecutionContext

class FeatureLayerFactoryProvider extends AbstractModule {

  val logger = Logger(this.getClass)

  /**
   * All bindings come from the annotated provider method, so nothing is registered here.
   */
  override def configure(): Unit = {}

  @Provides
  @Singleton
  def provideLayerFactory(portalTokenHelper: PortalTokenHelper, wsClient: ArcGISClient, conf: Configuration,
                          hostingServerUrlProvider: HostingServerUrlProvider, cache: AsyncCacheApi)
                         (implicit ec: ExecutionContext): FeatureLayerFactory = {
    new FeatureLayerFactoryImpl(hostingServerUrlProvider, portalTokenHelper, wsClient, cache)
  }

}
