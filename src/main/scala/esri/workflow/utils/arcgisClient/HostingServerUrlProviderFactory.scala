/*
 * Creates a HostingServerUrlProvider from the injected optional config store and the application
 * configuration.
 */
package esri.workflow.utils.arcgisClient

import javax.inject.Inject

import com.esri.arcgis.discovery.admin.store.ConfigStore
import esri.workflow.da.featureLayer.HostingServerUrlProvider
import play.api.Configuration

import scala.concurrent.ExecutionContext

class HostingServerUrlProviderFactory @Inject()(maybeConfigStore: Option[ConfigStore],
                                                config: Configuration)(implicit val ec: ExecutionContext) {
  def get(client: ArcGISClient): HostingServerUrlProvider = new HostingServerUrlProvider(maybeConfigStore, config)
}
