/*
 * Bridges logback to the ArcGIS discovery Logger through two classes that share one level mapping.
 * AGSLevelFilter is a turbo filter that drops events finer than the AGS logger's current level.
 * AGSLoggerAppender writes the surviving events, either as encoded text or as the raw message.
 * Every event goes out under the same log code, and the encoder footer is written once on stop.
 */
package esri.workflow.utils.logging

import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.classic.turbo.TurboFilter
import ch.qos.logback.core.UnsynchronizedAppenderBase
import ch.qos.logback.core.encoder.Encoder
import ch.qos.logback.core.spi.FilterReply
import com.esri.arcgis.discovery.logging.Level._
import com.esri.arcgis.discovery.logging.{Level, LogCode, Logger}
import org.apache.commons.lang3.StringUtils
import org.slf4j.Marker

/** Appends log events to ArcGIS Server logs */
class AGSLoggerAppender(logger: Logger)
  extends UnsynchronizedAppenderBase[ILoggingEvent] with AGSLevelConverter {

  /**
   * Stays None until setEncoder supplies an encoder; while None, append falls back to the event's
   * unencoded message.
   */
  private var enc: Option[Encoder[ILoggingEvent]] = None

  override def append(eventObject: ILoggingEvent): Unit = {
    // construct the new log event to be logged
    val msg = enc.map(x => new String(x.encode(eventObject)))
      .getOrElse(eventObject.getMessage)
    logger.log(toDiscoveryLevel(eventObject.getLevel), WorkflowLogCode(msg))
  }

  /**
   * Option(encoder) turns a null argument into None, so passing null removes the encoder.
   */
  def setEncoder(encoder: Encoder[ILoggingEvent]): Unit = enc = Option(encoder)

  def getEncoder: Encoder[ILoggingEvent] = enc.orNull

  override def stop(): Unit = {
    enc.foreach { x =>
      // Written before super.stop so the footer still reaches the AGS log; a null or empty footer
      // is skipped.
      val footer = new String(x.footerBytes())
      if (!StringUtils.isEmpty(footer))
        logger.log(INFO, WorkflowLogCode(footer))
    }
    super.stop()
  }
}

/** Filters log events based on ArcGIS Server log level */
class AGSLevelFilter(agsLogger: Logger) extends TurboFilter with AGSLevelConverter {
  override def decide(marker: Marker,
                      logger: ch.qos.logback.classic.Logger,
                      level: ch.qos.logback.classic.Level,
                      format: String, params: Array[AnyRef], t: Throwable) = {
    // An unstarted filter stays NEUTRAL and leaves the decision to other filters.
    if (!isStarted) FilterReply.NEUTRAL
    else {
      // Denies when the converted event level lies later in the discovery Level enum than the AGS
      // logger's configured level.
      if (agsLogger.getLevel.ordinal() < toDiscoveryLevel(level).ordinal()) FilterReply.DENY
      else {
        // OFF has no case of its own in toDiscoveryLevel and falls into the default branch, so it
        // is denied here explicitly.
        if (level == ch.qos.logback.classic.Level.OFF) FilterReply.DENY else FilterReply.NEUTRAL
      }
    }
  }
}

/** Provides mapping of logback log levels to ags log levels */
trait AGSLevelConverter {
  protected def toDiscoveryLevel(level: ch.qos.logback.classic.Level): Level = {
    level match {
      case ch.qos.logback.classic.Level.ALL => STAT
      case ch.qos.logback.classic.Level.TRACE => DEBUG
      case ch.qos.logback.classic.Level.DEBUG => VERBOSE
      case ch.qos.logback.classic.Level.INFO => INFO
      case ch.qos.logback.classic.Level.WARN => WARNING
      case ch.qos.logback.classic.Level.ERROR => SEVERE
      // Covers OFF and any other level not matched above.
      case _ => OFF
    }
  }
}

/** Log codes can be used to classify and filter logs */
case class WorkflowLogCode(msg: String) extends LogCode {
  /**
   * Gives every workflow message the same code.
   */
  override def value(): Int = 9999

  override def message(): String = msg
}
