/*
 * Two flags: extProps defaults to true and holds to false.
 */
package esri.workflow.models.da

case class JobOptions(extProps: Boolean = true, holds: Boolean = false)
