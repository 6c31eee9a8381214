package esri.workflow.actors

import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.models.portal.OrgInfo

/**
 * The message used to subscribe/register for job state change notifications for a given job
 *
 * @param jobId   The job id to subscribe the notifications to
 * @param ctx     The request context
 * @param orgInfo The organization info
 */
case class JobStateSubscribeMessage(jobId: String, ctx: RequestContext, orgInfo: OrgInfo)
