/*
 * Delegates lookup of the local host's fully qualified name to IPUtil.getFQLocalHost.
 */
package esri.workflow.utils

import com.esri.arcgis.discovery.util.IPUtil

class WorkflowIPUtil {
  def getFQLocalHost(): String = IPUtil.getFQLocalHost
}
