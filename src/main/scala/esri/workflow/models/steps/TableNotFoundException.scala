/*
 * Signals that no matching extended or related property table was found for a survey.
 */
package esri.workflow.models.steps

class TableNotFoundException(message: String) extends Exception(message)
