/*
 * Asks the e-mail actor to send a message for a job.
 */
package esri.workflow.actors

import esri.workflow.da.featureLayer.RequestContext

case class JobEmailMessage(emailMessage: EmailMessage, jobId: String, ctx: RequestContext)
