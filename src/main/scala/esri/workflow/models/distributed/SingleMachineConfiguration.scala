package esri.workflow.models.distributed

/**
 * A single machine has no cluster, so it has no cluster state.
 */
class SingleMachineConfiguration extends DeploymentConfiguration {
  override def isClusterActive(): Option[Boolean] = None
}
