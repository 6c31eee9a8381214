package esri.workflow.models.distributed

import java.util.UUID

import akka.actor.ActorRef
import esri.workflow.actors.NotificationActor.SendNotification
import esri.workflow.actors.NotificationBusImpl
import org.apache.ignite.Ignite
import org.apache.ignite.lang.IgniteBiPredicate
import play.api.Logger

/**
 * Messaging across the machines of an Ignite cluster. Every notification published on any node
 * goes out on one Ignite topic; each node listens to that topic and hands what it receives to its
 * own subscribers through a local notification bus, so they get it as NotificationBusImpl
 * delivers it.
 */
class IgniteMessaging(ignite: Ignite) extends Messaging {
  private val logger = Logger(this.getClass)

  private val localBus = new NotificationBusImpl

  ignite.message().localListen(IgniteMessaging.topic, new IgniteBiPredicate[UUID, SendNotification] {
    // Returning true keeps the listener registered
    override def apply(nodeId: UUID, event: SendNotification): Boolean = {
      logger.trace(s"Received notification for item ${event.itemId} from node $nodeId")
      localBus.publish(event)
      true
    }
  })

  override def subscribe(subscriber: ActorRef, to: String): Boolean = localBus.subscribe(subscriber, to)

  override def unsubscribe(subscriber: ActorRef): Unit = localBus.unsubscribe(subscriber)

  override def unsubscribe(subscriber: ActorRef, from: String): Boolean = localBus.unsubscribe(subscriber, from)

  /**
   * Sends the notification to every node of the cluster, this one included.
   */
  override def publish(event: SendNotification): Unit = ignite.message().send(IgniteMessaging.topic, event)
}

object IgniteMessaging {
  val topic = "wmx_notifications"
}
