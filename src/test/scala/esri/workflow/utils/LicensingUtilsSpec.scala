/*
 * Checks that LicensingUtils reports neither a licence nor an advanced licence, both with no
 * SiteManager and with one whose site is ready.
 */
package esri.workflow.utils

import java.nio.file.Files

import com.esri.arcgis.discovery.admin.{LocalSite, SiteManager}
import esri.workflow.BuildInfo
import org.scalatest.funsuite.AnyFunSuite

class LicensingUtilsSpec extends AnyFunSuite {

  test("without a site the program is not licensed") {
    val licensing = new LicensingUtils(None, BuildInfo)
    assert(!licensing.isLicensed)
    assert(!licensing.hasAdvancedLicense)
  }

  test("a ready site still answers not licensed") {
    val site = Files.createTempDirectory("site")
    Files.write(site.resolve("site.json"), """{"tokenManager": {"sharedKey": "k"}}""".getBytes("UTF-8"))
    // SiteManager finds the site through this system property. The finally block clears it so
    // later suites are not pointed at the temporary site folder.
    System.setProperty(LocalSite.DirProperty, site.toString)
    try {
      val siteManager = SiteManager.getInstance()
      assert(siteManager.isSiteReady)
      val licensing = new LicensingUtils(Some(siteManager), BuildInfo)
      assert(!licensing.isLicensed)
      assert(!licensing.hasAdvancedLicense)
    } finally System.clearProperty(LocalSite.DirProperty)
  }
}
