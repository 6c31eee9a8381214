package esri.workflow.utils.arcgisClient

import javax.inject.Singleton

import com.google.inject.{AbstractModule, Provides}
import play.api.inject.ApplicationLifecycle
import play.api.Logger

import scala.concurrent.{ExecutionContext, Future}

@Singleton
class ArcGISClientProvider extends AbstractModule {
  private val logger = Logger(this.getClass)

  /**
   * Provides the singleton ArcGIS Client
   *
   * @param certReader Used to read in Certificates associated with ArcGIS Server and Portal
   * @param factory Factory instance that can produce an ArcGISClient
   * @param applicationLifecycle The application lifecycle so that we can register a stopHook to close the client
   * @return An instance of ArcGISClient
   */
  @Provides
  @Singleton
  def provideArcGISClient(certReader: ArcGISCertificateReader, factory: ArcGISClientFactory, applicationLifecycle: ApplicationLifecycle)(implicit ec: ExecutionContext): ArcGISClient = {
    // A certificate read failure is logged and replaced by an empty list, so the client is still
    // built with the configured trust alone.
    val extraTrustManagers = certReader.getArcgisTrustManagers recover {
      case ex: Throwable =>
        logger.warn("Unable to get additional certificates to trust associated instances of Portal for ArcGIS and ArcGIS Server", ex)
        Seq()
    }

    val arcgisClient = factory.get(extraTrustManagers)
    // The shared client is closed on application shutdown. The hook completes at once, without
    // waiting for the close to finish.
    applicationLifecycle.addStopHook(() => Future.successful(arcgisClient.close()))
    arcgisClient
  }
}
