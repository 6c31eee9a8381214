package esri.workflow.models

import esri.workflow.actors.{NotificationBus, NotificationBusImpl}

package object distributed {
  /**
   * Notification messaging between publishers and subscribers: the notification bus.
   */
  type Messaging = NotificationBus

  /**
   * Messaging within this machine alone: the in-process notification bus.
   */
  type LocalMessaging = NotificationBusImpl
}
