/*
 * Exposes three static PathFinder directory lookups as instance methods; getEtcDir passes its
 * create flag straight through.
 */
package esri.workflow.utils

import com.esri.arcgis.discovery.util.PathFinder

class PathFinderUtil {
  def getDefaultStatsDir(): String = PathFinder.getDefaultStatsDir
  
  def getEtcDir(create: Boolean): String = PathFinder.getEtcDir(create)
  
  def getDefaultLogHomeDir(): String = PathFinder.getDefaultLogHomeDir
}
