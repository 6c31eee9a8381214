/*
 * Wraps the state the e-mail actor replies with to requesters.
 */
package esri.workflow.actors

case class EmailServerResponse(state: EmailServerResponseState)
