// Stand-in for the site runtime's com.esri.arcgis.discovery.admin.system.LicenseManager. This
// machine holds no licence, so both answers are always false; nothing changes that.
package com.esri.arcgis.discovery.admin.system

class LicenseManager {
  def isWorkflowManagerLicensed: Boolean = false

  def isWorkflowManagerAdvancedLicensed: Boolean = false
}
