/*
 * Holds update rows for one related table, each paired with a String.
 */
package esri.workflow.utils

import esri.workflow.models.rest.PropertyField

case class RelatedTableUpdateEntry(tableId: String, tableName: String, entries: Seq[(String, Seq[PropertyField])])
