/*
 * Requests a job-history row for a job and optional step; JobHistoryActor records any
 * precedingHistory message first, then this one.
 */
package esri.workflow.actors

import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.models.rest.JobHistoryAction

case class JobHistoryMessage(jobId: String,
                             stepId: Option[String],
                             username: String,
                             action: JobHistoryAction,
                             result: Option[String],
                             ctx: RequestContext,
                             precedingHistory: Option[JobHistoryMessage] = None)
