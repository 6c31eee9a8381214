/*
 * Supplies constant build metadata through WorkflowBuildInfo; toString is a val, so it is
 * formatted once at initialization and lists all five fields.
 */
package esri.workflow

import esri.workflow.utils.WorkflowBuildInfo

case object BuildInfo extends WorkflowBuildInfo {
  val name: String = "wmx"
  val version: String = "1.0"
  val scalaVersion: String = "2.12.11"
  val sbtVersion: String = "1.2.8"
  override val skipLicenseCheck: Boolean = false
  override val toString: String = "name: %s, version: %s, scalaVersion: %s, sbtVersion: %s, skipLicenseCheck: %s" format (
    name, version, scalaVersion, sbtVersion, skipLicenseCheck)
}
