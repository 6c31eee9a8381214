/*
 * Turns server and client errors into JSON responses for the Play application. The companion
 * object removes one ExecutionException or CompletionException layer from an exception, then maps
 * it to an HTTP status and a JSON body. The injected handler calls these helpers from Play's
 * production and development server error hooks. In production it also replaces client error pages
 * with a short JSON message.
 */
package esri.workflow.utils

import java.util.concurrent.{CompletionException, ExecutionException}

import javax.inject.{Inject, Provider, Singleton}
import play.api.http.{DefaultHttpErrorHandler, Status}
import play.api.{Configuration, Environment, Logger, OptionalSourceMapper, UsefulException}
import play.api.mvc.Results.{BadRequest, Forbidden, InternalServerError, NotFound, Status => ResultsStatus}
import play.api.mvc.{RequestHeader, Result}
import play.api.routing.Router
import play.api.libs.json._
import esri.workflow.exceptions._

import scala.concurrent._

object ErrorHandler {
  /**
   * Workflow access failures map to 403, bad requests to 400 and missing items to 404; every other
   * throwable maps to 500.
   */
  def getStatus(exception: Throwable): ResultsStatus = {
    exception match {
      case _: WorkflowAccessException => Forbidden
      case _: BadRequestException => BadRequest
      case _: MissingItemException => NotFound
      case _ => InternalServerError
    }
  }

  /**
   * Unknown exceptions get a generic message carrying the Play error id, so a client report can be
   * matched to the server log; a NullPointerException with id "abc" yields
   * {"error":{"message":..., "id":"abc"}}.
   */
  def generateJsonErrorHandleAll(ex: Throwable, errorId: String): JsValue = {
    generateJsonError(ex) match {
      case Some(x) => x
      case None =>
        Json.obj("error" -> Json.obj(
          "message" -> "Unexpected error occurred. For more details please see Workflow Manager server log",
          "id" -> errorId
        ))
    }
  }

  /**
   * Only the two workflow exception types carry a dto to serialize; anything else gives None, so
   * each caller picks its own fallback.
   */
  def generateJsonError(exception: Throwable): Option[JsValue] = {
    exception match {
      case ex: WorkflowJsonException => Some(Json.toJson(ex.dto))
      case ex: WorkflowException => Some(Json.toJson(ex.dto))
      case _ => None
    }
  }

  /**
   * Removes exactly one wrapping layer so status and body reflect the underlying failure; a doubly
   * wrapped exception keeps its inner wrapper.
   */
  private def unwrapException(ex: Throwable): Throwable = {
    ex match {
      case e: ExecutionException => e.getCause
      case e: CompletionException => e.getCause
      case e => e
    }
  }
}

@Singleton
class ErrorHandler @Inject()(env: Environment,
                             config: Configuration,
                             sourceMapper: OptionalSourceMapper,
                             router: Provider[Router])
  extends DefaultHttpErrorHandler(env, config, sourceMapper, router) {
  /**
   * In production every server error becomes JSON, and unknown exceptions expose only the error
   * id.
   */
  override def onProdServerError(request: RequestHeader, ue: UsefulException): Future[Result] = {
    val t = ErrorHandler.unwrapException(ue.cause)
    val json = ErrorHandler.generateJsonErrorHandleAll(t, ue.id)
    val status = ErrorHandler.getStatus(t)
    Future.successful(status(json))
  }

  /**
   * Workflow exceptions get the same JSON as in production; anything else keeps Play's default
   * development error page.
   */
  override def onDevServerError(request: RequestHeader, exception: UsefulException): Future[Result] = {
    val t = ErrorHandler.unwrapException(exception.cause)
    ErrorHandler.generateJsonError(t) match {
      case Some(x) =>
        val status = ErrorHandler.getStatus(t)
        Future.successful(status(x))
      case None =>
        super.onDevServerError(request, exception)
    }
  }

  private val logger = Logger(this.getClass)

  override def onClientError(request: RequestHeader, statusCode: Int, message: String): Future[Result] = {
    logger.debug(s"Client error ($statusCode) accessing resource: ${request.method} ${request.path}. $message")

    // Outside production, Play's default client error rendering is kept.
    if (env.mode != play.api.Mode.Prod) {
      super.onClientError(request, statusCode, message)
    } else {
      // 403 and 404 get fixed messages instead of the incoming text; 400 and other 4xx codes pass
      // the message through (409 becomes ResultsStatus(409) with the message); any code outside
      // 400 to 499 becomes a 500.
      val (status, msg) = statusCode match {
        case Status.FORBIDDEN => Forbidden -> "Forbidden request"
        case Status.NOT_FOUND => NotFound -> "Resource or operation not found"
        case Status.BAD_REQUEST => BadRequest -> message
        case clientErrorCode if statusCode >= 400 && statusCode < 500 => ResultsStatus(clientErrorCode) -> message
        case _ => InternalServerError -> "Non-client status code passed as client error"
      }
      Future.successful(status(Json.obj("error" -> Json.obj("message" -> msg))))
    }
  }
}
