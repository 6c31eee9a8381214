/*
 * Caches the Workflow Manager license state read from the site's license manager, and queries it
 * again whenever a caller asks about a license the cache reports missing. The cache is filled once
 * at construction; isLicensed and hasAdvancedLicense refresh it only after a negative answer, so a
 * positive answer is kept for the singleton's lifetime. A build flag skips the check and grants
 * both licenses.
 */
package esri.workflow.utils

import javax.inject.{ Inject, Singleton }

import com.esri.arcgis.discovery.admin.SiteManager
import com.esri.arcgis.discovery.admin.system.LicenseManager

@Singleton
class LicensingUtils @Inject() (maybeSiteManager: Option[SiteManager], buildInfo: WorkflowBuildInfo) {

  private case class LicenseInfo(hasWorkflowLicense: Boolean, hasAdvancedWorkflowLicense: Boolean)

  private val logger = play.api.Logger(getClass)

  /**
   * None means there is no site manager, the site was not ready, or the lookup threw.
   */
  private var licenseInfo: Option[LicenseInfo] = getLicenseInfo

  private def getLicenseInfo: Option[LicenseInfo] = {
    val isLicensedTmp = if (buildInfo.skipLicenseCheck) {
      logger.warn("Skipping license check. This is for internal use only!")
      Some(LicenseInfo(true, true))
    } else {
      logger.debug("Checking license")
      try {
        for {
          sm <- maybeSiteManager
          _ = logger.trace("Site manager was set.")
          ready = sm.isSiteReady
          lm: LicenseManager = sm.getLicenseManger
          workflowLicensed = lm.isWorkflowManagerLicensed
          advancedLicensed = lm.isWorkflowManagerAdvancedLicensed
          _ = logger.debug(s"Site ready = $ready. Workflow License = $workflowLicensed. Advanced License = $advancedLicensed")
          // The license manager is still queried when the site is not ready, but the result is
          // then dropped and None is yielded.
          if ready
        } yield {
          LicenseInfo(hasWorkflowLicense = workflowLicensed, hasAdvancedWorkflowLicense = advancedLicensed)
        }
      } catch {
        // NoClassDefFoundError is an Error, not an Exception, so it needs its own case.
        case _: NoClassDefFoundError =>
          logger.error("Unable to instantiate license manager")
          None
        case e: Exception =>
          logger.error("Error checking Workflow Manager license")
          logger.debug("Error checking Workflow Manager license. Error: ", e)
          None
      }
    }
    if (!isLicensedTmp.exists(_.hasWorkflowLicense)) {
      logger.error("Workflow Manager is not licensed")
    }
    isLicensedTmp
  }

  def isLicensed: Boolean = {
    if (!licenseInfo.exists(_.hasWorkflowLicense)) {
      // if not licensed try to get license again
      logger.trace("Workflow manager is not licensed so checking again")
      licenseInfo = getLicenseInfo
    }
    licenseInfo.exists(_.hasWorkflowLicense)
  }

  def hasAdvancedLicense(): Boolean = {
    if (!licenseInfo.exists(_.hasAdvancedWorkflowLicense)) {
      // if not licensed try to get license again
      logger.trace("Workflow manager does not have advanced license so checking again")
      // The whole cached record is replaced, so this can also change what isLicensed sees.
      licenseInfo = getLicenseInfo
    }
    licenseInfo.exists(_.hasAdvancedWorkflowLicense)
  }

}
