/*
 * Asks the e-mail actor to send a message for one step of a job.
 */
package esri.workflow.actors

import esri.workflow.da.featureLayer.RequestContext

case class StepEmailMessage(emailMessage: EmailMessage, jobId: String, stepId: String, ctx: RequestContext)
