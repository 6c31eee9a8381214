/*
 * Connects one web-socket client to job notifications and step execution. Each incoming JSON frame
 * carries a token that is authorized asynchronously, and the result comes back to this actor as a
 * JsonMessage, which receiveJson dispatches by msgType. Subscribe requests are narrowed to jobs
 * the user can see before the actor registers on the notification bus and tells its child
 * job-state actor. Bus notifications are timestamped and forwarded to the client, a fixed-rate
 * timer sends pings, and stopping drops every bus subscription.
 */
package esri.workflow.actors

import akka.actor.{Actor, ActorRef, Props, Timers}
import akka.pattern.pipe
import esri.workflow.actors.WebSocketActor.{JsonMessage, PingTimerMsg, SubscribeMessage, TimerKey}
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.exceptions.PortalException
import esri.workflow.models.distributed.Messaging
import esri.workflow.models.portal.OrgInfo
import esri.workflow.models.steps.ExecutorActor
import esri.workflow.models.{JobActionExecutor, SharingManager}
import esri.workflow.utils.ActionUtils
import play.api.Configuration
import play.api.libs.concurrent.InjectedActorSupport
import play.api.libs.json._

import scala.concurrent.ExecutionContext
import scala.concurrent.duration.{DurationInt, FiniteDuration}
import scala.util.Try

object WebSocketActor {
  case class JsonMessage(json: JsValue, orgInfo: OrgInfo, token: String)
  case class SubscribeMessage(jobIds: Seq[String], ctx: RequestContext, orgInfo: OrgInfo)
  case object PingTimerMsg
  case object TimerKey

  /**
   * Props.create passes the arguments by position, so their order must match the constructor's
   * parameter order.
   */
  def props(itemId: String, out: ActorRef, config: Configuration, jobStateFactory: JobStateActor.Factory, jobActionExecutor: JobActionExecutor, actionUtils: ActionUtils, sharingManager: SharingManager, notificationBus: Messaging): Props = Props.create(classOf[WebSocketActor], itemId, out, config, jobStateFactory, jobActionExecutor, actionUtils, sharingManager, notificationBus)
}

class WebSocketActor(val itemId: String,
                     val out: ActorRef,
                     config: Configuration,
                     jobStateFactory: JobStateActor.Factory,
                     jobActionExecutor: JobActionExecutor,
                     actionUtils: ActionUtils,
                     sharingManager: SharingManager,
                     notificationBus: Messaging)
  extends Actor with Timers with InjectedActorSupport {
  /**
   * Runs the map and pipeTo steps on authorization and sharing futures.
   */
  private implicit val ec: ExecutionContext = context.dispatcher

  private val logger = play.Logger.of(this.getClass)
  /**
   * One child per connection; the fixed name allows only one child with this name under this
   * actor.
   */
  private val jobStateActor: ActorRef = injectedChild(jobStateFactory(), "webSocketChildJobStateActor")

  logger.debug("Connecting web socket")
  // Constructor statements run when the actor starts, so the client receives this before any ping
  // or notification.
  out ! Json.obj("connected" -> true)
  // Keep-alive ping interval, 3 minutes unless configured
  private val time: FiniteDuration = Try(config.get[FiniteDuration]("wmx.wsKeepAlive")).getOrElse(3.minutes)
  // Timers bound to this actor are cancelled automatically when it stops.
  timers.startTimerAtFixedRate(TimerKey, PingTimerMsg, time)
  // Subscribe to notifications for this item
  notificationBus.subscribe(self, itemId)

  // Initialize actor (if needed) when first used
  lazy val executorActor: ActorRef = context.actorOf(ExecutorActor.props(jobActionExecutor))

  override def receive: Receive = {
    case n: Notification => out ! processNotification(n) //Send notifications
    case n: JsValue =>
      logger.trace("Got JsValue message")
      // Verify token, get orgInfo then continue processing
      val token = (n \ "token").validate[String].getOrElse(throw new PortalException("Missing Token Parameter"))
      // pipeTo turns the authorized result into a message to self, so receiveJson runs on the
      // actor's own thread; a failed future arrives as Status.Failure and ends in the
      // unexpected-message case.
      actionUtils.isAuthorized(token)
        .map(WebSocketActor.JsonMessage(n, _, token))
        .pipeTo(self)(sender())
    case WebSocketActor.JsonMessage(json, orgInfo, token) => receiveJson(json, orgInfo, token)
    case PingTimerMsg => out ! Json.obj("ping" -> true)
    // The ids here have already passed filterJobs.
    case SubscribeMessage(ids, ctx, orgInfo) =>
      logger.debug(s"Subscribing to $ids")
      ids foreach {
        id =>
          notificationBus.subscribe(self, itemId, id)
          jobStateActor ! JobStateSubscribeMessage(id, ctx, orgInfo)
      }
    case unexpected => logger.warn(s"Unexpected message received ${unexpected.toString}")
  }

  def processNotification(notification: Notification): JsValue = {
    // System.nanoTime is a relative monotonic count, not wall-clock time.
    val json = Notification.writes.writes(notification).as[JsObject] + ("timestamp" -> JsNumber(System.nanoTime()))

    logger.trace(s"Sending message ${json.toString}")
    json
  }

  def receiveJson(node: JsValue, orgInfo: OrgInfo, token: String) = {
    (node \ "msgType").as[String] match {
      case "subscribe" =>
        // A missing jobIds field becomes an empty list, so nothing is subscribed.
        val ids = (node \ "jobIds").asOpt[Seq[String]].getOrElse(Seq[String]())
        val ctx = RequestContext(token, itemId)
        //Defer until we verify these job ids can be seen by this user
        sharingManager.filterJobs(ids, orgInfo.user)(ctx)
          .map(SubscribeMessage(_, ctx, orgInfo))
          .pipeTo(self)(sender())
      case "unsubscribe" =>
        val unsubAll = (node \ "all").asOpt[Boolean].getOrElse(false)
        if (unsubAll) {
          logger.debug("Unsubscribing from all")
          // Unsubscribing self drops the item-level subscription too, so it must be restored.
          notificationBus.unsubscribe(self)
          //but make sure we stay subscribed to the itemId
          notificationBus.subscribe(self, itemId)
        } else {
          val ids = (node \ "jobIds").asOpt[Seq[String]].getOrElse(Seq[String]())
          logger.debug(s"Unsubscribing from $ids")
          ids foreach (id => notificationBus.unsubscribe(self, itemId, id))
        }
      // A missing message field is sent as JsNull; the first such frame creates the lazy executor
      // actor.
      case "StepInformation" =>
        logger.trace("Got step info")
        val msgBody = (node \ "message").getOrElse(JsNull)

        executorActor ! ExecutorActor.ExecutorActorMessage(
          msgBody,
          orgInfo,
          RequestContext(token, itemId)
        )
      // Handled exactly like StepInformation: the body goes to the same executor actor.
      case "StepInfoRequiredError" =>
        logger.trace("Got step info required error")
        val msgBody = (node \ "message").getOrElse(JsNull)

        executorActor ! ExecutorActor.ExecutorActorMessage(
          msgBody,
          orgInfo,
          RequestContext(token, itemId)
        )
      case _ => logger.warn("Unexpected message type received by web socket")
    }
  }

  override def postStop() = {
    logger.debug("Disconnecting web socket")
    // Clears all bus subscriptions so the bus stops delivering to this stopped actor.
    notificationBus.unsubscribe(self)
  }
}
