/*
 * Declares a package-private case class with no fields or members.
 */
package esri.workflow.models.rest.diagram

private case class Diagram()
