/*
 * Guice module for clustered deployment, built around one Ignite instance. provideIgnite starts
 * it, and the sequence, messaging, deployment-configuration and timer providers all take it as a
 * dependency, so Ignite is always created before any of them. The module also installs the
 * Ignite-backed cache module. Every provider is a singleton, so each service is created once per
 * injector.
 */
package esri.workflow.utils.inject

import javax.inject.Singleton

import com.esri.arcgis.discovery.admin.SiteManager
import com.google.inject.{AbstractModule, Provides}
import esri.workflow.WorkflowConstants
import esri.workflow.models.distributed._
import esri.workflow.utils.distributed._
import esri.workflow.utils.logging.LoggerStartup
import esri.workflow.utils.security.EncryptionUtil
import esri.workflow.utils.{AtomicSequenceApi, WorkflowIPUtil}
import org.apache.ignite.Ignite
import play.api.inject.ApplicationLifecycle
import play.api.{Configuration, Environment, Logger}

import scala.concurrent.ExecutionContext

/**
 * Play supplies the environment and configuration when it constructs the module, and both are
 * passed to Ignite startup.
 */
class DistributedDataProvider(env: Environment, configuration: Configuration) extends AbstractModule {

  private val logger = Logger(this.getClass)

  override def configure(): Unit = {
    install(new IgniteCacheModule(configuration))
  }

  @Provides @Singleton
  def provideIgnite(applicationLifecycle: ApplicationLifecycle, loggerStartup: LoggerStartup,
                    encryptionUtil: EncryptionUtil, maybeSiteManager: Option[SiteManager])(implicit ec: ExecutionContext): Ignite = {
    // The optional site manager comes from AGSProviders and can be None when no server is found or
    // the lookup failed.
    val ignite = new IgniteStartup().create(env, configuration, applicationLifecycle, loggerStartup, encryptionUtil, maybeSiteManager)
    ignite
  }

  @Provides @Singleton
  def provideIgniteAtomicSequence(ignite: Ignite, configuration: Configuration)(implicit ec: ExecutionContext): AtomicSequenceApi = {
    new DistributedAtomicSequenceApi(ignite, configuration)
  }

  @Provides @Singleton
  def provideIgniteMessaging(ignite: Ignite): Messaging = {
    new IgniteMessaging(ignite)
  }

  @Provides @Singleton
  def provideMultiMachineDeploymentConfiguration(ignite: Ignite): DeploymentConfiguration = {
    new MultiMachineConfiguration(ignite)
  }

  @Provides @Singleton
  def provideTimerService(ignite: Ignite, ipUtils: WorkflowIPUtil, localTimerService: LocalTimerServiceImpl): TimerService = {
    val services = ignite.services()
    val logger = Logger(this.getClass)

    logger.debug("Deploying cluster singleton for timerService")
    // The local timer is deployed as a cluster-wide singleton service under the shared name.
    // Callers get a proxy that reaches it through Ignite rather than the local instance. Because
    // this provider is a singleton, the deployment runs once per injector.
    services.deployClusterSingleton(WorkflowConstants.IgniteServices.timerService, localTimerService)
    logger.debug("Finished deploying cluster singleton")

    new DistributedTimerProxy(ignite, ipUtils)
  }
}
