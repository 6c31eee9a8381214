/*
 * Runs a send-e-mail step as an actor. On an execute message it reports running, loads the job,
 * its latest progress and any attachment, fills in recipients, subject and body, and asks the
 * e-mail server actor to deliver. The reply becomes a finished or error message to the original
 * sender. The work completes asynchronously on futures.
 */
package esri.workflow.models.steps

import javax.inject.{Inject, Named}

import akka.actor.ActorRef
import akka.pattern.ask
import akka.util.Timeout
import esri.workflow.actors._
import esri.workflow.da.{ConfigDB, Database, JobsDB}
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.models.da.DataStoreJob
import esri.workflow.utils.EmailUtils
import play.api.Logger
import play.api.libs.concurrent.InjectedActorSupport

import scala.concurrent.ExecutionContext
import scala.concurrent.duration._

/**
 * Step that sends an e-mail through the e-mail server actor.
 * @param emailServerActor actor that delivers the e-mail messages.
 */
class SendEmailStep @Inject() (@Named("emailServerActor") emailServerActor: ActorRef, db: Database, emailUtils: EmailUtils) extends StepActor with InjectedActorSupport {
  override val logger: Logger = Logger(getClass)
  lazy val jobsDB: JobsDB = db.jobsDB
  lazy val configDB: ConfigDB = db.configDB
  /**
   * Bounds the ask to the e-mail actor; after one minute the ask fails with a timeout, reported as
   * EmailTimeout.
   */
  private implicit val timeout: Timeout = Timeout(1 minute)
  implicit val ec: ExecutionContext = context.dispatcher

  /**
   * Execute the step.
   */
  override def stepReceive: PartialFunction[Any, Unit] = {
    case StepExecuteMessage(stepExecutionInfo, jsonArgs, _) =>
      // sender() is captured here because it cannot be relied on once the future callbacks below
      // run later.
      val s = sender()
      logger.debug(s"Json args = $jsonArgs")
      val args = this.parseArgs[SendEmailArgs](jsonArgs)
      val ctx: RequestContext = RequestContext(stepExecutionInfo.orgInfo.token, stepExecutionInfo.itemId)
      s ! StepRunningMessage(stepExecutionInfo, AllowedAction.ValueSet())
      (for {
        job: DataStoreJob <- jobsDB.getJob(stepExecutionInfo.jobId)(ctx)
        jobProgress <- jobsDB.getLatestJobProgress(stepExecutionInfo.jobId)(ctx)
        // Each lookup starts only after the previous one succeeds; a failure in any skips the rest
        // and reaches the outer recover as StepFailed.
        attachment <- emailUtils.getAttachments(job, args.attachmentSelection, args.attachmentFolder)(ctx)
      } yield {
          logger.trace(s"Email attachment: $attachment")
          val (toSeq, ccSeq, bccSeq, subjectParsed, bodyParsed) = emailUtils.parseEmailInfo(job, jobProgress, args.to, args.cc, args.bcc, Some(args.subject), Some(args.body), stepExecutionInfo.orgInfo.user, Some(stepExecutionInfo.stepId))(ctx)
          (emailServerActor ? StepEmailMessage(EmailMessage(toSeq, ccSeq, bccSeq, subjectParsed, bodyParsed, attachment.map(a => Seq(a))), stepExecutionInfo.jobId, stepExecutionInfo.stepId, ctx)).map {
            // Only a Failed server response is an error; any other reply counts as finished.
            case sr: EmailServerResponse if sr.state == EmailServerResponseState.Failed =>
              s ! StepErrorMessage(stepExecutionInfo, "IncorrectEmailSettings")
            case _ =>
              s ! StepFinishedMessage(stepExecutionInfo)
          }.recover {
            case ex: java.util.concurrent.TimeoutException =>
              logger.warn(s"Send e-mail step timed out waiting for response from e-mail actor")
              s ! StepErrorMessage(stepExecutionInfo, "EmailTimeout")
          }
        }).recover {
          // Failures while loading the job, progress or attachments, or while parsing the e-mail
          // fields, end here.
          case ex: Throwable =>
            logger.error(s"Send e-mail step failed while preparing the e-mail", ex)
            s ! StepErrorMessage(stepExecutionInfo, "StepFailed")
        }
  }
}
