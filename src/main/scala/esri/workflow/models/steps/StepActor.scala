/*
 * Base for actors that run workflow steps: every incoming message is logged at trace level, then
 * handled by the subclass's stepReceive, with stop requests and Done handled here otherwise.
 * Subclasses provide logger and stepReceive. Failures while handling a StepExecuteMessage, and
 * failed piped futures, are reported to the sender as StepErrorMessage. Helpers decode step
 * arguments from JSON and build an Arcade expression evaluator bound to the step's job.
 */
package esri.workflow.models.steps

import akka.actor.{Actor, ActorRef}
import akka.Done
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.da.{ConfigDB, JobsDB}
import esri.workflow.exceptions.{InvalidArgumentException, WorkflowJsonException}
import esri.workflow.models.arcade.{ArcadeParseMode, ArcadeParser}
import esri.workflow.models.da.DataStoreJob
import esri.workflow.utils.JsonHelpers._
import play.api.libs.json.{JsObject, Reads}

import scala.concurrent.{ExecutionContext, Future}
import scala.reflect.runtime.universe._
import scala.util.{Failure, Success}

abstract class StepActor extends Actor {

	/**
	 * Absent arguments and a WorkflowJsonException raised during validation both surface as
	 * InvalidArgumentException, so callers handle a single error type.
	 */
	def parseArgs[A](jsonArgs:Option[JsObject])(implicit rds:Reads[A], tag: WeakTypeTag[A]):A = {
		jsonArgs.map(x =>

			try{
				x.validate[A].handleJsError
			}catch{
				case z:WorkflowJsonException => throw new InvalidArgumentException(z.getMessage, z)
			}

		).getOrElse(throw new InvalidArgumentException(s"Missing required step arguments"))
	}

	/**
	 * The lookups run one after another because the diagram id and version come from the job; if
	 * any lookup fails, the returned future fails.
	 */
	def getArcadeParser(arcadeParser: ArcadeParser,jobsDB:JobsDB,configDB:ConfigDB,stepExecutionInfo:StepExecutionInfo)(implicit ec:ExecutionContext): Future[(String) => Option[String]] = {
		implicit val ctx = RequestContext(stepExecutionInfo.orgInfo.token, stepExecutionInfo.itemId)

		for{
			job:DataStoreJob <- jobsDB.getJob(stepExecutionInfo.jobId)
			jobProgress <- jobsDB.getLatestJobProgress(stepExecutionInfo.jobId)
			diagram <- configDB.getDiagram(job.diagram,job.diagramVersion)
		} yield {
			// Each call evaluates one expression in Standard mode against the fetched job,
			// progress and diagram, under this step's id.
			expression:String => arcadeParser.parseStrict(ctx, stepExecutionInfo.orgInfo.user, Some(job),jobProgress,Some(stepExecutionInfo.stepId), Some(diagram))(expression, ArcadeParseMode.Standard)
		}
	}

	/**
	 * Only a StepExecuteMessage gets a reply: bad arguments map to "InvalidArguments", and any
	 * other error is logged and maps to "StepFailed".
	 */
	override def preRestart(reason: Throwable, message: Option[Any]): Unit = message match {
		case Some(mess) =>
			mess match {
				case StepExecuteMessage(stepExecutionInfo,_,_) =>

					reason match {
						case _: InvalidArgumentException =>
							sender ! StepErrorMessage(stepExecutionInfo,"InvalidArguments")
						case t =>
							// TODO: COME UP WITH BETTER MESSAGE
							logger.debug("Step failed due:",t)
							sender ! StepErrorMessage(stepExecutionInfo,failureMessage)
					}

				case _ =>
			}

		case None =>
	}

	private val failureMessage = "StepFailed"

	def logger:play.api.Logger

	/**
	 * A stop request is answered with StepCancelledMessage for the same execution.
	 */
	val baseReceive: PartialFunction[Any,Unit] = {
		case StepStopMessage(stepExecutionInfo, _, _) =>
			sender ! StepCancelledMessage(stepExecutionInfo)

		case Done => //NOOP

	}

	/**
	 * Matches every message and returns it unchanged, so it can come before the real handlers in
	 * receive.
	 */
	val loggedReceive:PartialFunction[Any,Any] = {
		case x:Any =>
			logger.trace(s"Received ${x}")
			x
	}

	def receive: PartialFunction[Any, Unit] = loggedReceive andThen (stepReceive orElse baseReceive)

	def stepReceive: PartialFunction[Any, Unit]

	/**
	 * Lets any Future in a subclass call pipeToWithExecutionInfo directly.
	 */
	implicit def PipeableStepFuture[T](future: Future[T])(implicit executionContext: ExecutionContext): PipeableStepFuture[T] = new PipeableStepFuture(future)

	class PipeableStepFuture[T](val future: Future[T])(implicit executionContext: ExecutionContext) {
		def pipeToWithExecutionInfo(stepExecutionInfo:StepExecutionInfo, recipient: ActorRef, sender: ActorRef): Future[T] = {
			// The returned future keeps the original outcome. On success the result goes to
			// recipient with sender as its sender. On failure, sender receives StepErrorMessage
			// instead.
			future andThen {
				case Success(r) => recipient.tell(r, sender)
				case Failure(reason) =>
					// TODO: COME UP WITH BETTER MESSAGE
					logger.debug("Step failed due to:",reason)
					sender ! StepErrorMessage(stepExecutionInfo,failureMessage)
			}
		}
	}

}
