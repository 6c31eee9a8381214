package esri.workflow.actors

import javax.inject.Singleton

import akka.actor.ActorRef
import akka.event.{ActorEventBus, LookupClassification}
import com.google.inject.ImplementedBy
import esri.workflow.actors.NotificationActor.SendNotification

/**
  * Interface to event bus that propagates job notifications to subscribers.
  *
  * Subscribers register for notifications on a per-job basis.
  */
@ImplementedBy(classOf[NotificationBusImpl])
trait NotificationBus {

  /**
    * Subscribes the given `ActorRef` to the specified destination.
    *
    * @return `true` if the subscription is successful
    */
  def subscribe(subscriber: ActorRef, to: String): Boolean

  /**
    * Subscribes the given `ActorRef` for job-specific notifications.
    *
    * @return `true` if the subscription is successful
    */
  def subscribe(subscriber: ActorRef, itemId: String, jobId: String): Boolean = {
    // Builds the same key that classify uses, so this subscription gets that job's messages; for
    // example, item "a" and job "b" give "a_b".
    subscribe(subscriber, makeTo(itemId, jobId))
  }

  /**
    * Removes the given subscriber from all destinations.
    */
  def unsubscribe(subscriber: ActorRef): Unit

  /**
    * Removes the given subscriber from the specified destination.
    *
    * @return `true` if the un-subscription is successful
    */
  def unsubscribe(subscriber: ActorRef, from: String): Boolean

  /**
    * Unsubscribes the given `ActorRef` from job-specific notifications.
    *
    * @return `true` if the un-subscription is successful
    */
  def unsubscribe(subscriber: ActorRef, itemId: String, jobId: String): Boolean = {
    unsubscribe(subscriber, makeTo(itemId, jobId))
  }

  /**
    * Publishes notifications to all subscribers of the event's destination.
    */
  def publish(event: SendNotification): Unit

  protected def makeTo(itemId: String, jobId: String): String = {
    s"${itemId}_$jobId"
  }
}

/**
 * One shared instance, so publishers and subscribers use the same subscriber index.
 */
@Singleton
class NotificationBusImpl extends ActorEventBus with NotificationBus with LookupClassification {
  type Event = SendNotification
  type Classifier = String

  /**
    * Subscribers will receive notifications for job-specific events using
    * the itemId and jobId as the classifier. Notifications of all other types
    * will be delivered using the itemId as the classifier.
    */
  override protected def classify(event: Event): Classifier = {
    event.notification.message match {
      // Job messages reach only subscribers of the item-and-job key; subscribers of the bare
      // itemId miss them.
      case ev: JobNotification => makeTo(event.itemId, ev.jobId)
      case _ => event.itemId
    }
  }

  override protected def publish(event: Event, subscriber: Subscriber): Unit = {
    // Subscribers get the Notification itself, not the SendNotification wrapper with its itemId.
    subscriber ! event.notification
  }

  /**
   * Initial size hint for the classifier-to-subscribers index, not a limit on classifiers.
   */
  override protected def mapSize(): Int = 128
}
