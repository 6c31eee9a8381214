/*
 * Immutable value pairing a Long object id with one JobTemplatesToExtPropsXref record.
 */
package esri.workflow.utils

import esri.workflow.models.da.JobTemplatesToExtPropsXref

case class JobTemplatesToExtPropsXrefWithObjectId(objectId: Long, xref: JobTemplatesToExtPropsXref)
