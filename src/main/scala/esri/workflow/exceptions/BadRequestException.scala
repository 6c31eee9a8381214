/*
 * Marker trait for bad requests, mixed into several exceptions here including
 * WorkflowJsonException.
 */
package esri.workflow.exceptions

trait BadRequestException
