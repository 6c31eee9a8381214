/*
 * An injected actor forwards each SendNotification it receives, unchanged, to the Messaging bus,
 * and its companion defines that message.
 */
package esri.workflow.actors

import akka.event.Logging
import esri.workflow.actors.NotificationActor.SendNotification
import esri.workflow.models.distributed.Messaging
import javax.inject.Inject
import play.api.libs.concurrent.InjectedActorSupport
import _root_.akka.actor.Actor

object NotificationActor {

  case class SendNotification(itemId: String, notification: Notification)

}

class NotificationActor @Inject()(notificationBus:Messaging) extends Actor with InjectedActorSupport {

  val log = Logging(context.system, this)

  def receive: Receive = {
    // Any other message matches no case and goes to Akka's unhandled handling.
    case n@SendNotification(_, _) =>
      notificationBus.publish(n)
  }
}
