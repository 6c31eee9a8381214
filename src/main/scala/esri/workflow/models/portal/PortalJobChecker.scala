/*
 * Polls a portal job and answers the asker with true when it completes or false when it fails.
 * Each status fetch runs asynchronously, and its result is piped back here with the original asker
 * kept as sender. Unfinished jobs are checked again through a ten-second timer keyed by job id.
 */
package esri.workflow.models.portal

import javax.inject.Inject

import akka.actor.{Actor, ActorRef, Timers}
import akka.pattern.pipe
import play.api.Logger

import scala.concurrent.duration._
import scala.concurrent.ExecutionContext

object PortalJobChecker {
  case class CheckJobStatus(owner: String, itemId: String, jobId: String, token: String)
  private case class InternalCheckJobStatus(url: String, itemId: String, jobId: String, token: String, originalSender: ActorRef)
  private case class EvaluateCheckResult(checkJobStatus: CheckJobStatus, jobStatus: JobStatus)
  private case class TimerKey(jobId: String)
}

class PortalJobChecker @Inject()(contentClient: PortalContentClient) extends Actor with Timers {
  import PortalJobChecker._
  implicit private val ec: ExecutionContext = this.context.dispatcher

  implicit private val logger: Logger = Logger(this.getClass)

  override def receive: Receive = {
    case CheckJobStatus(owner, itemId, jobId, token) =>
      // The first field is passed on as the internal message's url, and the asker is captured
      // while sender() still refers to it.
      this.self ! InternalCheckJobStatus(owner, itemId, jobId, token, sender())

    case InternalCheckJobStatus(url, itemId, jobId, token, originalSender) =>
      contentClient.getJobStatus(url, itemId, jobId, token)
        .recover({ case ex: Throwable =>
          logger.error(s"Portal job $jobId failed with error ${ex.getMessage}")
          JobStatus.Failed
        })
        .map(EvaluateCheckResult(CheckJobStatus(url, itemId, jobId, token), _))
        .pipeTo(this.self)(originalSender)

    case EvaluateCheckResult(CheckJobStatus(url, itemId, jobId, token), jobStatus) =>
      jobStatus match {
        case JobStatus.Partial | JobStatus.Processing =>
          logger.trace(s"Portal job $jobId is not yet complete, will check again in 10 seconds")
          // Reusing the job-id key replaces any pending timer for that job, and sender() is still
          // the original asker.
          timers.startSingleTimer(
            key = TimerKey(jobId),
            msg = InternalCheckJobStatus(
              url,
              itemId,
              jobId,
              token,
              sender()),
            timeout = 10 seconds)

        case JobStatus.Completed =>
          logger.trace(s"Portal job $jobId is now complete")
          sender() ! true

        case JobStatus.Failed =>
          logger.warn(s"Portal job $jobId failed")
          sender() ! false
      }
  }

}
