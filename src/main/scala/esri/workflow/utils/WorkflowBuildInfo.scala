/*
 * Declares a single build-time flag for skipping the license check.
 */
package esri.workflow.utils

trait WorkflowBuildInfo {
  def skipLicenseCheck: Boolean
}
