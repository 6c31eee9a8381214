/*
 * Routes JSON step responses to the JobActionExecutor, choosing a step-info type by which key the
 * payload carries. Each ExecutorActorMessage is parsed, handed to handleResponse, and the
 * resulting future is piped back to this actor with the original sender kept. A failed future
 * therefore returns as Status.Failure and becomes an error Notification sent to that sender.
 * Payloads with an error message skip handleResponse and end the step through doneRunning.
 */
package esri.workflow.models.steps

import akka.actor.{Status, Props, Actor, ActorRef}
import esri.workflow.actors._
import ExecutorActor._
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.models.portal.OrgInfo
import esri.workflow.utils.JsonHelpers._
import play.api.Logger
import play.api.libs.json._
import esri.workflow.models._
import akka.pattern.pipe
import esri.workflow.utils.ErrorHandler._

class ExecutorActor (jobActionExecutor:JobActionExecutor) extends Actor {
  import context.dispatcher
  private val logger = Logger(this.getClass)

  def receive = {
    // A JsNull payload is only logged; the sender gets no reply.
    case ExecutorActorMessage(JsNull, orgInfo, ctx) => logger.warn(s"Got empty message")
    case ExecutorActorMessage(x, orgInfo, ctx) =>
      logger.trace(s"Received message $x")

      // Keys are tested in this order and the first match wins, so a payload carrying both
      // "manualResponse" and "location" is read as ManualStepInfo.
      if ((x \ "openAppResponse").isDefined) {
        val appInfo = x.validate[OpenAppStepInfo].handleJsError
        // sender() is captured here, inside receive, so a later Status.Failure arrives with the
        // original requester as its sender.
        jobActionExecutor.handleResponse(appInfo, ctx).pipeTo(self)(sender())
      } else if ((x \ "manualResponse").isDefined) {
        val appInfo = x.validate[ManualStepInfo].handleJsError
        jobActionExecutor.handleResponse(appInfo, ctx).pipeTo(self)(sender())
      } else if ((x \ "proMappingResponse").isDefined) {
        val appInfo = x.validate[ProMappingStepInfo].handleJsError
        jobActionExecutor.handleResponse(appInfo, ctx).pipeTo(self)(sender())
      } else if ((x \ "proGPHandled").isDefined) {
        val appInfo = x.validate[ProGPHandledResponse].handleJsError
        jobActionExecutor.handleResponse(appInfo, ctx).pipeTo(self)(sender())
      } else if ((x \ "location").isDefined) {
        val appInfo = x.validate[DefineLocationLocationResponse].handleJsError
        jobActionExecutor.handleResponse(appInfo, ctx).pipeTo(self)(sender())
      } else if ((x \ "propertyResponses").isDefined) {
        val appInfo = x.validate[PropertyResponseStepInfo].handleJsError
        jobActionExecutor.handleResponse(appInfo, ctx).pipeTo(self)(sender())
      } else if ((x \ "questionResponse").isDefined) {
        val questionInfo = x.validate[QuestionStepInfo].handleJsError
        jobActionExecutor.handleResponse(questionInfo, ctx).pipeTo(self)(sender())
      } else if ((x \ "errorMessage").isDefined) {
        val errorInfo = x.validate[StepInfoRequiredError].handleJsError
        // The step ends with failed = false, yet its details carry a StepError type and the
        // "UnsupportedStepOnClient" code.
        val details = StoppedStepDetails(MessageType.StepError, Some("UnsupportedStepOnClient"), Some(errorInfo.errorMessage))
        jobActionExecutor.doneRunning(errorInfo.jobId, errorInfo.stepId, orgInfo, failed = false, stepStoppedDetails = details)(ctx)
      } else if ((x \ "surveyResponse").isDefined) {
        val surveyInfo = x.validate[SurveyStepInfo].handleJsError
        jobActionExecutor.handleResponse(surveyInfo, ctx).pipeTo(self)(sender())
      } else {
        // Any payload without one of the keys above is read as a BaseStepResponseMessage.
        val baseStepResponse = x.validate[BaseStepResponseMessage].handleJsError
        jobActionExecutor.handleResponse(baseStepResponse, ctx).pipeTo(self)(sender())
      }

    case akka.actor.Status.Failure(e) =>
      this.handleError(e, sender())

    case unexpected => logger.warn(s"Received unexpected message $unexpected")
  }

  /**
   * If processing throws inside receive, the sender of the failing message is notified before the
   * actor restarts.
   */
  override def preRestart(reason: Throwable, message: Option[Any]): Unit = this.handleError(reason, sender())

  private def handleError(e:Throwable, s:ActorRef): Unit = {
    logger.error(s"Failed to handle response: ${e.getMessage}")
    // A JSON error body from generateJsonError is preferred; otherwise the exception's message is
    // sent as plain text.
    val errMsg = generateJsonError(e).map(x => new JsonMessage(x)).getOrElse(new StringMessage(e.getMessage))
    s ! Notification(MessageType.Error, errMsg)
  }
}

object ExecutorActor {
  def props(jobActionExecutor: JobActionExecutor): Props = Props.create(classOf[ExecutorActor], jobActionExecutor)
  case class ExecutorActorMessage(message: JsValue, orgInfo: OrgInfo, ctx: RequestContext)
}
