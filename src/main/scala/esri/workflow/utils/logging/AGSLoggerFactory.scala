package esri.workflow.utils.logging

import javax.inject.Inject

import com.esri.arcgis.discovery.logging.{Logger, LoggerFactory}
import esri.workflow.utils.PathFinderUtil

import scala.util.Try

/** Responsible for creating log appenders that redirect log events to ArcGIS Server logs */
class AGSLoggerFactory @Inject() (pathFinder: PathFinderUtil) {
  /**
   * Created on first use. Any failure from the discovery LoggerFactory becomes None, so both
   * create methods then return None.
   */
  private lazy val agsLogger: Option[Logger] = Try {
    LoggerFactory.getLogger(
      "WorkflowManager",
      pathFinder.getDefaultLogHomeDir,
      pathFinder.getEtcDir(true),
      pathFinder.getDefaultStatsDir)
  }.toOption

  def createAppender() = agsLogger.map(new AGSLoggerAppender(_))

  def createFilter() = agsLogger.map(new AGSLevelFilter(_))
}
