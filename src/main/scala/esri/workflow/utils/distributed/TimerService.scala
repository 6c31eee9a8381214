package esri.workflow.utils.distributed

import java.util.concurrent.ConcurrentHashMap

import akka.actor.{ActorSystem, Cancellable}
import esri.workflow.WorkflowConstants
import esri.workflow.models.JobActionExecutor
import esri.workflow.models.steps.{CheckStatusMessage, StepExecutionInfo, StepFactory}
import esri.workflow.utils.WorkflowIPUtil
import esri.workflow.utils.inject.GlobalContext
import org.apache.ignite.Ignite
import org.apache.ignite.services.{Service, ServiceContext}
import play.api.Logger

import scala.collection.JavaConverters._
import scala.concurrent.ExecutionContext
import scala.concurrent.duration._

/**
  * The companion object for our [[TimerService]] that exposes a method for generating the key used to manage
  * scheduled status checks.
  */
object TimerService {

  /**
    * Generate the unique key used for timer management of status checks.
    *
    * @param stepExecutionInfo The [[StepExecutionInfo]]
    * @return the String timer key
    */
  def generateTimerKey(stepExecutionInfo: StepExecutionInfo): String =
    // The key joins item, job and step ids with colons. For example, item "a", job "j1" and step
    // "s2" give "a:j1:s2", so one step of one job holds at most one timer.
    s"${stepExecutionInfo.itemId}:${stepExecutionInfo.jobId}:${stepExecutionInfo.stepId}"
}

/**
  * The TimerService interface.
  */
sealed trait TimerService {

  /**
    * Schedule a new status check message for delivery.
    *
    * @param timerKey The key for referencing/accessing the timer in the future
    * @param actorName The name of the [[StepFactory]] actor to notify when the timer fires
    * @param message The [[CheckStatusMessage]] the actor should receive when the timer fires
    * @param waitDuration The length of time to wait before the timer fires. The default is 10 seconds
    * @param forceSetTimer A flag for forcing the timer to start or "reset" even if a timer exists for the
    *                      specified timer key
    */
  def scheduleStatusCheck(timerKey: String,
                          actorName: String,
                          message: CheckStatusMessage,
                          waitDuration: FiniteDuration = 10.seconds,
                          forceSetTimer: Boolean = false): Unit

  /**
    * Remove a scheduled status check.
    *
    * @param timerKey The key for accessing the timer
    */
  def removeTimer(timerKey: String): Unit

  /**
    * Determine if a timer/status check has been scheduled for the given key.
    *
    * @param timerKey The key for accessing the timer
    * @return true if there if a timer exists; otherwise false is returned
    */
  def containsKey(timerKey: String): Boolean
}

/**
  * The local timer service that implements our timer service API using Akka's simple
  * scheduler. Dependencies are looked up from the global injector inside methods instead of
  * being passed to the constructor.
  */
class LocalTimerServiceImpl extends TimerService with Service {
  @transient private lazy val logger: Logger = Logger(this.getClass)
  /**
   * A concurrent map lets put and computeIfAbsent run atomically per key when calls arrive at the
   * same time.
   */
  private val underlyingTimersImpl = new ConcurrentHashMap[String, Cancellable]()
  /**
   * This is a Scala view over the same map, so removals through either one affect both.
   */
  private val timers = underlyingTimersImpl.asScala

  private[utils] def getStepFactory = GlobalContext.injector.instanceOf(classOf[StepFactory])

  private[utils] def getActorSystem = GlobalContext.injector.instanceOf[ActorSystem]

  private[utils] def getExecutionContext = GlobalContext.injector.instanceOf[ExecutionContext]

  private[utils] def getJobActionExecutor = GlobalContext.injector.instanceOf[JobActionExecutor]

  private def getIPUtils = GlobalContext.injector.instanceOf[WorkflowIPUtil]

  /**
    * @inheritdoc
    *
    * @param timerKey The key for referencing/accessing the timer in the future
    * @param actorName The name of the [[StepFactory]] actor to notify when the timer fires
    * @param message The [[CheckStatusMessage]] the actor should receive when the timer fires
    * @param waitDuration The length of time to wait before the timer fires. The default is 10 seconds
    * @param forceSetTimer A flag for forcing the timer to start or "reset" even if a timer exists for the
    *                      specified timer key
    */
  override def scheduleStatusCheck(timerKey: String,
                                   actorName: String,
                                   message: CheckStatusMessage,
                                   waitDuration: FiniteDuration = 10.seconds,
                                   forceSetTimer: Boolean = false): Unit = {
    logger.trace(s"LocalTimerServiceImpl on ${getIPUtils.getFQLocalHost}")

    // As a def, this schedules a new timer each time it is evaluated, so the branches below decide
    // whether a timer is created at all.
    def scheduleMessage = {
      implicit val ec = getExecutionContext
      val actorRef = getStepFactory.getStepActor(actorName)
      // The timer fires once. Its map entry stays after firing, and only removeTimer or cancel
      // clears it, so containsKey keeps returning true until then.
      getActorSystem.scheduler.scheduleOnce(waitDuration) {
        // The callback actor is set as sender so the step actor's reply goes to it rather than to
        // the scheduler.
        actorRef ! message.withSender(getJobActionExecutor.callbackActor)
      }
    }

    // a forced timer replaces any stored timer; otherwise an existing timer is kept
    if (forceSetTimer) {
      Option(underlyingTimersImpl.put(timerKey, scheduleMessage)).foreach(_.cancel)
    } else {
      // scheduleMessage runs only when the key has no entry. Concurrent non-forced calls for one
      // key therefore schedule at most one timer.
      underlyingTimersImpl.computeIfAbsent(timerKey, _ => scheduleMessage)
    }
  }

  /**
    * @inheritdoc
    *
    * @param timerKey The key for accessing the timer
    */
  override def removeTimer(timerKey: String): Unit = {
    // A missing key gives None, so removing an unknown timer does nothing.
    timers.remove(timerKey).map(_.cancel)
  }

  /**
    * @inheritdoc
    *
    * @param timerKey The key for accessing the timer
    * @return true if there if a timer exists; otherwise false is returned
    */
  override def containsKey(timerKey: String): Boolean =  timers.contains(timerKey)

  /**
    * @inheritdoc
    *
    * @param serviceContext The service's context
    */
  override def init(serviceContext: ServiceContext): Unit =
    logger.info(s"Initialized service Ignite service ${serviceContext.name}")

  /**
    * @inheritdoc
    *
    * @param serviceContext The service's context
    */
  override def execute(serviceContext: ServiceContext): Unit =
    logger.info(s"Executing Ignite service ${serviceContext.name}")

  /**
    * @inheritdoc
    *
    * @param serviceContext The service's context
    */
  override def cancel(serviceContext: ServiceContext): Unit = {
    logger.info(s"Canceling Ignite service ${serviceContext.name}")

    // if cancelled cancel all timers
    timers.keys.map(key => timers.remove(key).map(_.cancel))
  }
}

/**
  * The distributed timer service proxy. Since the service is running on a node within the cluster we get a proxy
  * for accessing the service from any node.
  *
  * @param ignite The Ignite instance
  * @param ipUtils The [[WorkflowIPUtil]] used for logging the local host
  */
class DistributedTimerProxy(ignite: Ignite,
                            ipUtils: WorkflowIPUtil) extends TimerService {
  private val logger: Logger = Logger(this.getClass)

  // get the timer service on any of the cluster nodes where it is deployed
  private def service = ignite.services().serviceProxy(WorkflowConstants.IgniteServices.timerService,
    classOf[TimerService],
    /* not sticky */ false)

  /**
    * @inheritdoc
    *
    * @param timerKey The key for referencing/accessing the timer in the future
    * @param actorName The name of the [[StepFactory]] actor to notify when the timer fires
    * @param message The [[CheckStatusMessage]] the actor should receive when the timer fires
    * @param waitDuration The length of time to wait before the timer fires. The default is 10 seconds
    * @param forceSetTimer A flag for forcing the timer to start or "reset" even if a timer exists for the
    *                      specified timer key
    */
  override def scheduleStatusCheck(timerKey: String,
                                   actorName: String,
                                   message: CheckStatusMessage,
                                   waitDuration: FiniteDuration = 10.seconds,
                                   forceSetTimer: Boolean = false): Unit = {
    logger.trace(s"DistributedTimeProxy on ${ipUtils.getFQLocalHost}")
    logger.debug(s"Status check scheduled in $waitDuration: $message")

    // Defaults are filled in here, so the remote service always receives explicit values. The
    // timer and its map entry live on the node that handles the call.
    service.scheduleStatusCheck(timerKey, actorName, message, waitDuration, forceSetTimer)
  }

  /**
    * @inheritdoc
    *
    * @param timerKey The key for accessing the timer
    */
  override def removeTimer(timerKey: String): Unit = service.removeTimer(timerKey)

  /**
    * @inheritdoc
    *
    * @param timerKey The key for accessing the timer
    * @return true if there if a timer exists; otherwise false is returned
    */
  override def containsKey(timerKey: String): Boolean = service.containsKey(timerKey)
}
