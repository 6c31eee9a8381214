/*
 * Signals a survey mode that the table's relationship type cannot support, such as Create on a
 * table that is not one-to-many.
 */
package esri.workflow.models.steps

class UnsupportedSurveyModeException(message: String) extends Exception(message)
