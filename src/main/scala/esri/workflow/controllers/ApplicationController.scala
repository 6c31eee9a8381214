/*
 * Serves a health check, an authorized status check and a notification websocket. The two checks
 * call siteUtils and wrap the result as a 200 JSON response. The websocket takes its token from
 * the query string, or else from the request headers, and checks it with actionUtils.isAuthorized.
 * On success each connection gets its own WebSocketActor bound to the item id. A failed check is
 * turned into 403 for portal errors and 500 for anything else.
 */
package esri.workflow.controllers

import akka.actor.ActorSystem
import akka.stream.Materializer
import esri.workflow.actors.{JobStateActor, WebSocketActor}
import esri.workflow.da.Database
import esri.workflow.exceptions.{InvalidTokenException, PortalException}
import esri.workflow.models.distributed.Messaging
import esri.workflow.models.{JobActionExecutor, SharingManager}
import esri.workflow.utils.{ActionFactory, ActionUtils, SiteUtils}
import play.api.Configuration
import play.api.libs.json.{JsValue, Json}
import play.api.libs.streams.ActorFlow
import play.api.mvc._

import javax.inject.Inject
import scala.concurrent.ExecutionContext

/**
  * Handles basic requests
  */
class ApplicationController @Inject()(db: Database, config: Configuration, jobStateFactory: JobStateActor.Factory, 
                                      jobActionExecutor: JobActionExecutor, actionFactory: ActionFactory, actionUtils: ActionUtils,
                                      notificationBus: Messaging, sharingManager: SharingManager, siteUtils: SiteUtils)
                                     (implicit val system: ActorSystem, val materializer: Materializer, val ec: ExecutionContext) extends InjectedController {

  private val logger = play.api.Logger(this.getClass)

  def healthCheck: Action[AnyContent] = Action.async {
    // The future's value is placed under the "success" key as it is, with no further checks.
    siteUtils.healthCheck().map(result => Ok(Json.obj("success" -> result)))
  }

  def checkStatus(token: Option[String]): Action[AnyContent] = actionFactory.AuthorizedActionNoItem(token).async {
    // the REST model's Status, not the inherited Results.Status
    siteUtils.checkStatus().map(response => Ok(Json.toJson(response)(esri.workflow.models.rest.Status.format)))
  }

  def notificationWs(itemId: String, qToken: Option[String]): WebSocket = WebSocket.acceptOrResult[JsValue, JsValue] { request: RequestHeader =>
    // No item-level authorization for notifications
    val token = qToken.orElse(actionUtils.getTokenFromHeaders(request.headers)).getOrElse(throw InvalidTokenException("Token Required"))
    logger.trace(s"Checking whether token $token is authorized")
    // The value from authorization is ignored: only whether the future succeeds matters, and any
    // failure falls through to recover below.
    actionUtils.isAuthorized(token).map { _ => // Token validated. Create websocket
      // ActorFlow creates one WebSocketActor per connection, with out as the actor that sends
      // messages back to the client.
      Right(ActorFlow.actorRef((out) => WebSocketActor.props(itemId, out, config, jobStateFactory, jobActionExecutor, actionUtils, sharingManager, notificationBus)))
    }.recover {
      case _: PortalException =>
        logger.error("Invalid token when creating web socket. Rejecting connection")
        Left(Forbidden)
      // A CompletableFuture can wrap a portal error in a CompletionException, so the cause is
      // checked as well to still answer 403.
      case e: java.util.concurrent.CompletionException if e.getCause.isInstanceOf[PortalException] =>
        logger.error("Invalid token when creating web socket. Rejecting connection")
        Left(Forbidden)
      // Any other failure rejects the connection with 500 and the exception message, and logs the
      // stack trace.
      case e: Throwable =>
        logger.error("Unexpected exception when retrieving token. Rejecting connection", e)
        Left(InternalServerError(e.getMessage))
    }
  }
}
