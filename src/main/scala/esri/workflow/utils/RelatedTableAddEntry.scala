/*
 * Holds rows of property fields to add to one related table.
 */
package esri.workflow.utils

import esri.workflow.models.rest.PropertyField

case class RelatedTableAddEntry(tableId: String, tableName: String, uniqueIdName: String, entries: Seq[Seq[PropertyField]])
