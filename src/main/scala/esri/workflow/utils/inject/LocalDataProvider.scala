/*
 * Single-process counterpart to DistributedDataProvider. It binds the same four interfaces to
 * local implementations and adds Caffeine cache bindings in place of the Ignite cache module.
 */
package esri.workflow.utils.inject

import esri.workflow.models.distributed.{DeploymentConfiguration, LocalMessaging, Messaging, SingleMachineConfiguration}
import esri.workflow.utils.distributed.{LocalTimerServiceImpl, TimerService}
import esri.workflow.utils.{AtomicSequenceApi, LocalAtomicSequenceApi}
import play.api.cache.caffeine.CaffeineCacheModule
import play.api.inject.{SimpleModule, bind}

class LocalDataProvider extends SimpleModule((env, conf) =>
  new CaffeineCacheModule().bindings(env, conf) ++ Seq(
    bind[AtomicSequenceApi].to[LocalAtomicSequenceApi],
    bind[Messaging].to[LocalMessaging],
    bind[DeploymentConfiguration].to[SingleMachineConfiguration],
    bind[TimerService].to[LocalTimerServiceImpl]
  )
)
