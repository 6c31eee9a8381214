/*
 * Keeps named counters behind a Future-returning API. A name's first call evaluates the caller's
 * default to seed an AtomicLong; every call then increments and returns that counter, and calls
 * for known names skip the default.
 */
package esri.workflow.utils

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

import javax.inject.Inject
import play.api.Logger

import scala.collection.JavaConverters._
import scala.concurrent.{ExecutionContext, Future}

trait AtomicSequenceApi {
  /**
   * defaultValueDef is by-name, so implementations can avoid running it.
   */
  def incrementAndGet(sequenceName: String, defaultValueDef: => Future[Long]): Future[Long]
}

class LocalAtomicSequenceApi @Inject()(_ec: ExecutionContext) extends AtomicSequenceApi {
  implicit val ec: ExecutionContext = _ec

  private val logger: Logger = Logger(this.getClass)
  logger.debug("Local Atomic Sequence Initialized")

  private val sequenceMap: ConcurrentHashMap[String, AtomicLong] = new ConcurrentHashMap[String, AtomicLong]()

  override def incrementAndGet(sequenceName: String, defaultValueDef: => Future[Long]): Future[Long] = {
    // Needed to do this to short circuit and prevent unnecessary evaluation of the defaultValueDef
    val defaultValueFuture = if(sequenceMap.asScala.get(sequenceName).isDefined) Future.successful(-1L) else defaultValueDef

    defaultValueFuture.map { defaultValue =>
      logger.trace(s"Getting and incrementing local atomic sequence '$sequenceName'")
      // The -1 placeholder only arises when the name already exists, so it never seeds a counter;
      // e.g. default 10 returns 11, then 12.
      sequenceMap.asScala.getOrElseUpdate(sequenceName, new AtomicLong(defaultValue)).incrementAndGet()
    }
  }
}
