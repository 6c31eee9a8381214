package esri.workflow.models.distributed

/**
 * How the server is deployed: on one machine, or on several machines sharing an Ignite cluster.
 */
trait DeploymentConfiguration {
  /**
   * Whether the cluster is active; None when there is no cluster state to report.
   */
  def isClusterActive(): Option[Boolean]
}
