/*
 * Runs DependencyManagerActor on its own actor system with JobsDB replaced by a reflective proxy
 * that answers by method name and collects the step actions it is asked to write, and with
 * recorder actors that queue every message they get. In the first test job2's step s2 has no other
 * hold, so it is activated and a run message goes to the callback. In the second another hold
 * remains, so nothing is written or sent and the ask still gets Done.
 */
package esri.workflow.actors

import java.lang.reflect.{InvocationHandler, Method, Proxy}
import java.time.ZonedDateTime
import java.util.concurrent.ConcurrentLinkedQueue

import akka.Done
import akka.actor.{Actor, ActorRef, ActorSystem, Props}
import akka.pattern.ask
import akka.util.Timeout
import esri.workflow.actors.DependencyManagerActor.{ReleaseDependenciesForStep, ReleaseDependency}
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.da.{ConfigDB, Database, JobsDB}
import esri.workflow.models.portal.{OrgInfo, User}
import esri.workflow.models.rest.{AssignedType, Hold}
import esri.workflow.models.steps.{RunAfterDependencyReleasedMessage, StepExecutionInfo}
import esri.workflow.models.{JobProgressRecord, StepAction}
import esri.workflow.utils.{JobProgressRecordUtils, LatestJobProgressRecords, ZonedDateTimeFactory}
import org.scalatest.BeforeAndAfterAll
import org.scalatest.funsuite.AnyFunSuite

import scala.collection.JavaConverters._
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

class DependencyManagerActorTest extends AnyFunSuite with BeforeAndAfterAll {
  /**
   * One system serves both tests and is terminated in afterAll.
   */
  private implicit val system: ActorSystem = ActorSystem("DependencyManagerActorTest")
  private implicit val timeout: Timeout = Timeout(10.seconds)
  private implicit val ctx: RequestContext = RequestContext("token", "item")
  private val orgInfo = OrgInfo("org", User("admin", "Admin"), token = "token")
  private val now = ZonedDateTime.now()

  /**
   * Waits up to 10 seconds for the actors to stop.
   */
  override def afterAll(): Unit = Await.result(system.terminate(), 10.seconds)

  /**
   * Appends every message unchanged; the queue is concurrent because the actor thread writes it
   * while the test thread reads it.
   */
  private class Recorder(queue: ConcurrentLinkedQueue[Any]) extends Actor {
    def receive: Receive = { case m => queue.add(m) }
  }

  private def recorder(): (ActorRef, ConcurrentLinkedQueue[Any]) = {
    val queue = new ConcurrentLinkedQueue[Any]()
    (system.actorOf(Props(new Recorder(queue))), queue)
  }

  /**
   * A JobsDB whose members answer from the given held record and remaining holds, and that records
   * the progress it is asked to write.
   */
  private def manager(heldRecord: JobProgressRecord, remaining: Seq[Hold], written: ConcurrentLinkedQueue[Any]): ActorRef = {
    // Answers only the five JobsDB methods matched below; a call to any other finds no case and
    // throws a MatchError, so the test sees an unexpected call.
    val fakeJobsDB = Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[JobsDB]), new InvocationHandler {
      override def invoke(proxy: Any, method: Method, args: Array[AnyRef]): AnyRef = method.getName match {
        case "getDependentHolds" =>
          // The one hold that job1's step s1 places on the held step.
          Future.successful(Seq(Hold(heldRecord.jobId, heldRecord.stepId, "hold1", "ann", now, dependentJobId = Some("job1"), dependentStepId = Some("s1"))))
        case "getLatestJobProgress" => Future.successful(LatestJobProgressRecords(Seq(heldRecord)))
        case "releaseDependency" => Future.successful("hold1")
        case "getActiveHolds" => Future.successful(remaining)
        case "writeJobProgress" =>
          // args(4) is the fifth argument of writeJobProgress, recorded as the step action that
          // the first test compares with StepAction.Activated.
          written.add(args(4))
          Future.successful(Some(heldRecord.copy(stepAction = StepAction.Activated)))
      }
    }).asInstanceOf[JobsDB]
    // Only jobsDB carries behaviour here; configDB returns null.
    val db = new Database {
      def configDB: ConfigDB = null
      def jobsDB: JobsDB = fakeJobsDB
      def checkStatus(): Future[Boolean] = Future.successful(true)
    }
    // A ZonedDateTimeFactory with only its default members, shared by the utils and the actor.
    val clock = new ZonedDateTimeFactory {}
    // The last two references are recorders whose queues are dropped, so messages to them are only
    // absorbed.
    system.actorOf(Props(new DependencyManagerActor(db, new JobProgressRecordUtils(clock), clock, recorder()._1, recorder()._1)))
  }

  private val heldRecord = JobProgressRecord("job2", "s2", Some("ann"), AssignedType.User, now, StepAction.Held)

  test("finishing a step activates the steps of other jobs held only by it, and has them run") {
    val written = new ConcurrentLinkedQueue[Any]()
    val (callback, calls) = recorder()
    // A tell returns at once, so the result is waited for by polling.
    manager(heldRecord, Seq(), written) ! ReleaseDependenciesForStep("job1", "s1", orgInfo, callback, ctx)

    awaitCond(calls.asScala.toList == List(RunAfterDependencyReleasedMessage(StepExecutionInfo("job2", "s2", "item", orgInfo))))
    assert(written.asScala.toList == List(StepAction.Activated))
  }

  test("a released step that still has another hold stays held; the ask is answered") {
    val written = new ConcurrentLinkedQueue[Any]()
    val (callback, calls) = recorder()
    val other = Hold("job2", "s2", "hold2", "ann", now)
    // The ask uses the implicit 10 second timeout.
    val reply = manager(heldRecord, Seq(other), written) ?
      ReleaseDependency("job2", "s2", "job1", Some("s1"), orgInfo, Some("ann"), AssignedType.User, callback)

    assert(Await.result(reply, 10.seconds) == Done)
    // Both queues stay empty because the remaining hold keeps s2 held.
    assert(written.isEmpty && calls.isEmpty)
  }

  /**
   * Polls every 50 ms until the condition holds or 10 seconds pass, then asserts once more so a
   * timeout fails the test.
   */
  private def awaitCond(p: => Boolean): Unit = {
    val deadline = 10.seconds.fromNow
    while (!p && deadline.hasTimeLeft()) Thread.sleep(50)
    assert(p)
  }
}
