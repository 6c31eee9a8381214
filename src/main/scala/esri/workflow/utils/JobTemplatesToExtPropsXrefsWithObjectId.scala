/*
 * Holds a table id with its sequence of cross-reference entries that carry object ids.
 */
package esri.workflow.utils

case class JobTemplatesToExtPropsXrefsWithObjectId(tableId: String, xrefWithObjectId: Seq[JobTemplatesToExtPropsXrefWithObjectId])
