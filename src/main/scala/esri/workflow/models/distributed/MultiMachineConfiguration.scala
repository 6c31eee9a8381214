package esri.workflow.models.distributed

import org.apache.ignite.Ignite
import play.api.Logger

import scala.util.{Failure, Success, Try}

/**
 * Several machines sharing an Ignite cluster; the cluster's state tells whether it is active.
 */
class MultiMachineConfiguration(ignite: Ignite) extends DeploymentConfiguration {
  private val logger = Logger(this.getClass)

  /**
   * Active and active read-only both count as active. A state that cannot be read gives None.
   */
  override def isClusterActive(): Option[Boolean] = Try(ignite.cluster().state().active()) match {
    case Success(active) => Some(active)
    case Failure(e) =>
      logger.warn(s"Unable to read the Ignite cluster state: ${e.getMessage}")
      None
  }
}
