package esri.workflow.utils.distributed

import esri.workflow.utils.AtomicSequenceApi
import org.apache.ignite.Ignite
import org.apache.ignite.configuration.AtomicConfiguration
import play.api.{Configuration, Logger}

import scala.concurrent.{ExecutionContext, Future}

/**
  * Implementation of [[AtomicSequenceApi]] that using the distributed atomic implementation of Apache Ignite. The behavior
  * of the atomic counter can be controled via the Worfklow configuration properties.
  *
  * @param ignite The Ignite instance
  * @param configuration The injected application [[Configuration]]
  * @param _ec The [[ExecutionContext]]
  */
class DistributedAtomicSequenceApi(ignite: Ignite,
                                   configuration: Configuration)
                                  (implicit _ec: ExecutionContext) extends AtomicSequenceApi {
  /**
   * The reserve size is read once at construction, so changing the setting needs a new instance.
   */
  private val logger = Logger(this.getClass)

  /**
   * Each node takes a block of this many values (1000 when the key is absent) from the shared
   * sequence and hands them out locally. Values stay unique across nodes but are not issued in
   * global order.
   */
  private[utils] val igniteConfig = new AtomicConfiguration()
    .setAtomicSequenceReserveSize(configuration.getOptional[Int]("wmx.distributed.atomicSequenceReserveSize").getOrElse(1000))

  logger.debug(s"Distributed Atomic Sequence initialized with a reserve size of ${igniteConfig.getAtomicSequenceReserveSize}")

  /**
    * Get and increment the atomic sequence. If it doesn't exist create it. This implementation uses the
    * atomic sequence implementation of Apache Ignite.
    *
    * @param sequenceName The name of the atomic sequence
    * @param defaultValueDef The default value of the atomic sequence if it needs to be created
    * @return The incremented value of the sequence
    */
  def incrementAndGet(sequenceName: String, defaultValueDef: => Future[Long]): Future[Long] = {
    logger.trace(s"Checking if distributed atomic sequence '$sequenceName' exists")

    // try to get the existing sequence
    // if it fails to initialize the sequence
    try {
      // With create=false Ignite returns null for a missing sequence, so incrementAndGet throws
      // NullPointerException and control moves to the initialization branch. The -1 initial value
      // is unused here.
      val result = ignite.atomicSequence(sequenceName, igniteConfig, -1L, false).incrementAndGet()

      Future.successful(result)
    } catch {
      // this exception occurs when the sequence hasn't been initialized
      // previously so initialize it now
      case _: NullPointerException =>
        // get the default value
        defaultValueDef map { defaultValue =>
          logger.debug(s"Sequence $sequenceName does not exist. Initializing sequence to value $defaultValue")

          // The first value returned is the default plus one. For example, a default of 41 yields
          // 42.
          ignite.atomicSequence(sequenceName, igniteConfig, defaultValue, true).incrementAndGet()
        }
    }
  }
}
