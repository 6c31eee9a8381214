/*
 * Immutable value grouping a string table id, a sequence of property names and a Boolean success
 * flag.
 */
package esri.workflow.utils

case class UpdateFieldDefinitionResult(tableId: String, propertyNames: Seq[String], success: Boolean)
