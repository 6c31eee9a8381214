/*
 * Wires the AGS logging classes into logback when the object is constructed. This happens only
 * when a ConfigStore is injected and wmx.agsLogging.disabled is not true. The filter becomes a
 * turbo filter, and the AGS appender is wrapped in an AsyncAppender on ROOT. Workflow loggers are
 * raised to TRACE unless the level override is disabled. A Play stop hook later stops the async
 * appender, filter and encoder. Configuration errors are logged instead of thrown.
 */
package esri.workflow.utils.logging

import javax.inject.Inject

import ch.qos.logback.classic._
import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import com.esri.arcgis.discovery.admin.store.ConfigStore
import play.api.inject.ApplicationLifecycle
import play.api.{Configuration, Logger}

import scala.concurrent.Future
import scala.util.Try

/** Conditionally configures appender to log to ArcGIS Server logs, overrides default log level */
class LoggerStartup @Inject() (loggerAppenderFactory: AGSLoggerFactory,
                               maybeConfigStore: Option[ConfigStore],
                               config: Configuration,
                               applicationLifecycle: ApplicationLifecycle) {
  private val logger = Logger(this.getClass)

  import org.slf4j.LoggerFactory

  // create ags loggers if config store is available
  private val maybeAGSLoggers = Try(getLoggerClasses) getOrElse None

  /**
   * Yields Some only when the factory builds both appender and filter; the encoder stays optional.
   * For example, an appender with no filter gives None, and then no AGS logging is set up.
   */
  private def getLoggerClasses = {
    val isDisabled = config.getOptional[Boolean]("wmx.agsLogging.disabled").getOrElse(false)
    (if (maybeConfigStore.isDefined && !isDisabled)
      (loggerAppenderFactory.createAppender(), loggerAppenderFactory.createFilter(), createEncoder())
    else {
      logger.debug("ArcGIS Server logging is disabled via configuration")
      (None, None, None)
    }) match {
      case (Some(a), Some(f), enc) => Some((a, new AsyncAppender, f, enc))
      case _ => None
    }
  }

  /**
   * Returns None when no pattern is configured; the encoder is started later, once it has a
   * context.
   */
  private def createEncoder() = config.getOptional[String]("wmx.agsLogging.pattern").map { pattern =>
    logger.debug(s"Creating pattern encoder with pattern $pattern")
    val encoder = new PatternLayoutEncoder()
    encoder.setPattern(pattern)
    encoder
  }

  try {
    // Only logback's LoggerContext can take these appenders; any other factory is just reported.
    LoggerFactory.getILoggerFactory match {
      case context: LoggerContext =>
        // add ags logger, turbo filter, override log level
        maybeAGSLoggers.map { case (loggerAppender, asyncAppender, levelFilter, maybeEncoder) =>
          logger.debug("Configuring AGS level filter")
          // Started before registration, since decide returns NEUTRAL while unstarted.
          levelFilter.start()
          context.addTurboFilter(levelFilter)
          logger.debug("Configuring AGS logger")
          loggerAppender.setContext(context)
          loggerAppender.setName("AGS")
          // The context is set before start so the encoder can report status; it is attached
          // before the appender starts.
          maybeEncoder.foreach { encoder =>
            encoder.setContext(context)
            encoder.start()
            loggerAppender.setEncoder(encoder)
          }
          asyncAppender.setContext(context)
          asyncAppender.setName("AsyncAGS")
          // The delegate is attached before the async appender starts, so queued events have a
          // target.
          asyncAppender.addAppender(loggerAppender)
          loggerAppender.start()
          asyncAppender.start()
          val log = context.getLogger("ROOT")
          log.addAppender(asyncAppender)
          // The override is on unless configured false.
          if (config.getOptional[Boolean]("wmx.agsLogging.levelOverride").getOrElse(true)) {
            // Passes all workflow events to the turbo filter, so the AGS level effectively decides
            // what is logged.
            context.getLogger("esri.workflow").setLevel(Level.TRACE)
            // Keeps this one logger at ERROR despite the TRACE override above.
            context.getLogger("esri.workflow.utils.arcgisClient.ConfigSSLContextBuilderWithExtraTMs").setLevel(Level.ERROR)
            logger.debug("Overrode default log level")
          }
        }
      case _ =>
        logger.debug("Unable to configure AGS logger. Unexpected logger factory")
    }
  } catch {
    case ex: Exception => logger.warn("Error configuring AGS logger", ex)
  }

  // configure shutdown hooks to close appenders
  applicationLifecycle.addStopHook { () =>
    Try {
      maybeAGSLoggers.foreach { case (loggerAppender, asyncAppender, levelFilter, maybeEncoder) =>
        // Stopping the async appender also stops its attached appenders, which writes any encoder
        // footer.
        if(asyncAppender.isStarted) asyncAppender.stop()
        if(levelFilter.isStarted) levelFilter.stop()
        maybeEncoder.foreach { encoder => if(encoder.isStarted) encoder.stop() }
      }
      // Either way the hook completes successfully, so shutdown is never blocked by a failure
      // here.
      Future.successful(Unit)
    } getOrElse Future.successful(Unit)
  }
}
