/*
 * Turns job and step events into job-history rows, either writing a message straight away or first
 * deriving dates and a duration from earlier history or progress records. For derived rows, the
 * actor asks JobsDB for data, pipes the result back to itself as an internal message under the
 * original sender, and writes the computed JobHistory there. A message can carry a preceding
 * message. The preceding one is handled first, and the outer one rides along as next. It is
 * re-sent to this actor once the first write finishes, so the two rows are recorded in order.
 */
package esri.workflow.actors

import java.time.ZonedDateTime

import akka.Done
import akka.actor.Actor
import akka.pattern.pipe
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.da.{Database, JobsDB}
import esri.workflow.models.{JobProgressRecord, StepAction, StoppedStepDetails}
import esri.workflow.models.rest.{JobHistory, JobHistoryAction}
import esri.workflow.models.rest.JobHistoryAction._
import esri.workflow.utils.JobProgressRecordUtils
import javax.inject.Inject
import play.api.Logger
import play.api.libs.json.Json

import scala.concurrent.ExecutionContext

class JobHistoryActor @Inject()(db: Database, jobProgressUtils: JobProgressRecordUtils) extends Actor {

  private lazy val jobsDB: JobsDB = db.jobsDB
  val logger: Logger = Logger(this.getClass)
  /**
   * The dispatcher runs the Future maps and pipeTo calls below.
   */
  private implicit val executionContext: ExecutionContext = context.dispatcher

  def receive: Receive = {
    case jobHistoryMessage: JobHistoryMessage =>
      // Captured now because sender() is only valid during this receive call; the futures complete
      // later and pipe under this sender, so the internal handlers still see the original
      // requester.
      val replyTo = sender()

      //If we received a JobHistoryMessage with a JobHistoryMessage preceding History, process that one first
      val (message, next) = jobHistoryMessage.precedingHistory match {
        // The outer message is stripped of its predecessor so that re-sending it as next does not
        // process the predecessor a second time.
        case Some(p) => (p, Some(jobHistoryMessage.copy(precedingHistory = None)))
        case None => (jobHistoryMessage, None)
      }
      val jobId = message.jobId
      val stepId = message.stepId
      val username = message.username
      val action = message.action
      val result = message.result
      implicit val ctx: RequestContext = message.ctx
      action match {
        // Without a stepId, nothing is written and only the next message is passed on.
        case Completed =>
          stepId foreach { id =>
            // Completed needs the step's earlier history rows so durations can be totalled in the
            // JobHistoryMessageHistoryInternal handler.
            jobsDB.getJobHistoryForStep(jobId, id).map { history =>
              JobHistoryMessageHistoryInternal(jobId, id, username, action, result, history, next, ctx)
            }.pipeTo(self)(replyTo)
          }
          if (stepId.isEmpty) next foreach (self.tell(_, replyTo))
        case Paused | Error | Finished | Started => stepId foreach { id =>
          // These actions derive their timing from the step's progress records rather than from
          // history rows.
          jobsDB.getJobProgressByStep(jobId, id).map { progressDocs =>
            JobHistoryMessageProgressInternal(jobId, id, username, action, result, progressDocs, next, ctx)
          }.pipeTo(self)(replyTo)
        }
          if (stepId.isEmpty) next foreach (self.tell(_, replyTo))
        case noHistory =>
          // Any other action is written immediately with no start date, end date or duration.
          val jobHistoryEntry = JobHistory(None, jobId, stepId, username, noHistory, result, None, None, None)
          jobsDB.writeJobHistory(jobHistoryEntry).map { _ =>
            // Yielding next re-sends the deferred outer message to this actor only after the write
            // succeeds; if the write future fails, pipeTo delivers a Status.Failure instead.
            next.getOrElse(Done)
          }.pipeTo(self)(sender())
      }
    case JobHistoryMessageHistoryInternal(jobId, stepId, username, action, result, historyFullList, next, ctx) =>
      //Find last Completed/Deactivated entry to filter results from further processing
      val maybeLatestCompletedDeactivated: Option[ZonedDateTime] = historyFullList.filter(p => p.action == Completed || p.action == Deactivated).lastOption match {
        // The date is itself optional, so a matching entry without a date leaves no cutoff and the
        // full list is kept.
        case Some(p) => p.date
        case None => None
      }
      //If there was a Complete/Deactivated entry remove it and all entries before it from the list
      val history = maybeLatestCompletedDeactivated map { latest =>
        historyFullList filter { entry =>
          entry.date match {
            // Strictly after the cutoff, so the Completed/Deactivated entry itself is dropped, as
            // are undated entries.
            case Some(date) => date.compareTo(latest) > 0
            case None => false
          }
        }
      } getOrElse historyFullList

      // The first Started row in sequence order gives the start date, and the last
      // Finished/Paused/Error row gives the end date.
      val firstStartRecordOpt: Option[JobHistory] = history find (_.action == Started)
      val lastFinishPauseRecordOpt: Option[JobHistory] = history filter (entry => entry.action == Finished || entry.action == Paused || entry.action == Error) lastOption
      val firstStart: Option[ZonedDateTime] = firstStartRecordOpt.flatMap(_.startDate).orElse {
        logger.debug(s"Could not calculate start date: Job - $jobId ; Step - $stepId")
        None
      }
      val lastFinishPause: Option[ZonedDateTime] = lastFinishPauseRecordOpt.flatMap(_.endDate).orElse {
        logger.debug(s"Could not calculate end date: Job - $jobId ; Step - $stepId")
        None
      }

      // Only when both ends are known is the duration the sum of the recorded durations of Paused,
      // Error and Finished rows, with rows lacking one counting as zero; e.g. Started,
      // Paused(1000), Started, Finished(2500) gives 3500.
      val duration = {
        (firstStart, lastFinishPause) match {
          case (Some(_), Some(_)) =>
            val sum = history.foldLeft(0L){ (total: Long, entry: JobHistory) =>
              entry.action match {
                case Paused | Error | Finished =>
                  entry.duration match {
                    case Some(d: Long) =>
                      total + d
                    case None =>
                      total
                  }
                case _ =>
                  total
              }
            }
            Some(sum)
          case _ => None
        }
      }

      // Carries the incoming action, so the row spans everything since the last
      // Completed/Deactivated entry.
      val jobHistoryEntry = JobHistory(None, jobId, Some(stepId), username, action, result, firstStart, lastFinishPause, duration)

      jobsDB.writeJobHistory(jobHistoryEntry)(ctx).map { _ =>
         next.getOrElse(Done)
      }.pipeTo(self)(sender())
    case JobHistoryMessageProgressInternal(jobId, stepId, username, action, result, progressDocs, next, ctx) =>
      // getRecordsByStepId narrows the progress documents to this step's records.
      val jobProgressFull = jobProgressUtils.getRecordsByStepId(progressDocs, stepId)

      //Find last Activated entry to filter results from further processing
      val maybeLatestActivated: Option[ZonedDateTime] = jobProgressFull.filter(p => p.stepAction == StepAction.Activated).lastOption match {
        case Some(p) => Some(p.createdDate)
        case None => None
      }
      //If there was an Activated entry keep it and all entries after it, dropping the ones before it
      val jobProgress = maybeLatestActivated map { latest =>
        jobProgressFull filter { entry =>
          // Using >= keeps the Activated record itself, which the Started case below may use as
          // its start point.
          entry.createdDate.compareTo(latest) >= 0
        }
      } getOrElse jobProgressFull

      val jobHistoryEntry: Option[JobHistory] = action match {
        // For Started, the span runs from the latest activation or error/pause stop to the next
        // start after it; e.g. activated at 10:00:00 and started at 10:00:05 gives 5000 ms.
        case Started =>
          //Find the step's last successfully activated record OR an error or pause record and find the next start record
          val (startDate, endDate, duration) = {
            /**
              * The latest activated record or a stopped record whose details have a Message Type of StepError or StepPaused
              */
            val maybeLatestActivatedErrorRecord: Option[JobProgressRecord] = jobProgress.filter { p =>
              (p.stepAction, p.stepDetails) match {
                case (StepAction.Activated, _) => true
                case (StepAction.Stopped, stepDetailsRaw) =>
                  // Stop details are JSON; only a StepError or StepPaused detail type counts as a
                  // start point, so other stop types are skipped.
                  Json.parse(stepDetailsRaw.get).as[StoppedStepDetails].detailType match {
                    case MessageType.StepError | MessageType.StepPaused => true
                    case _ => false
                  }
                case _ => false
              }
            }.lastOption

            /**
              * The first start record after the latest activated/error/pause record.
              */
            val maybeLastStartedRecord: Option[JobProgressRecord] = maybeLatestActivatedErrorRecord flatMap { latestActivatedErrorRecord =>
              // Strictly later than the start point, so a Started record with the same timestamp
              // is not matched.
              jobProgress find { p => (p.stepAction == StepAction.Started) && p.createdDate.compareTo(latestActivatedErrorRecord.createdDate) > 0 }
            }

            val (startDate: Option[ZonedDateTime], endDate: Option[ZonedDateTime], duration: Option[Long]) = (maybeLatestActivatedErrorRecord, maybeLastStartedRecord) match {
              case (Some(latestActivatedErrorRecord), Some(latestStartedRecord)) =>
                val startDate: ZonedDateTime = latestActivatedErrorRecord.createdDate
                val endDate: ZonedDateTime = latestStartedRecord.createdDate
                // Comparing epoch milliseconds keeps the result independent of the two dates'
                // zones.
                val duration = endDate.toInstant.toEpochMilli - startDate.toInstant.toEpochMilli
                (Some(startDate), Some(endDate), Some(duration))
              case _ =>
                logger.debug(s"Could not calculate start date, end date, or duration: Job - $jobId ; Step - $stepId")
                (None, None, None)
            }
            (startDate, endDate, duration)
          }
          Some(JobHistory(None, jobId, Some(stepId), username, action, result, startDate, endDate, duration))
        case Finished =>
          // Finished, Error and Paused each pass the range from a Started record to their matching
          // stop message type to JobProgressRecordUtils.
          val (startDate, endDate, duration) = jobProgressUtils.stepActionToStepStoppedDuration(jobProgress, StepAction.Started, MessageType.StepStopped)
          Some(JobHistory(None, jobId, Some(stepId), username, action, result, startDate, endDate, duration))
        case Error =>
          val (startDate, endDate, duration) = jobProgressUtils.stepActionToStepStoppedDuration(jobProgress, StepAction.Started, MessageType.StepError)
          Some(JobHistory(None, jobId, Some(stepId), username, action, result, startDate, endDate, duration))
        case Paused =>
          val (startDate, endDate, duration) = jobProgressUtils.stepActionToStepStoppedDuration(jobProgress, StepAction.Started, MessageType.StepPaused)
          Some(JobHistory(None, jobId, Some(stepId), username, action, result, startDate, endDate, duration))
        // Any other action yields no entry, so nothing is written and next is not re-sent.
        case _ => None
      }
      jobHistoryEntry map { history =>
        jobsDB.writeJobHistory(history)(ctx).map {_ =>
          next.getOrElse(Done)
        }.pipeTo(self)(sender())
      }
  }

  /**
   * The internal messages carry the fetched rows, next and ctx across the asynchronous hop,
   * because the implicit RequestContext from receive is out of scope when they arrive.
   */
  case class JobHistoryMessageHistoryInternal(jobId: String, stepId: String, username: String, action: JobHistoryAction, result: Option[String], history: Seq[JobHistory], nextRecord: Option[JobHistoryMessage], ctx: RequestContext)
  case class JobHistoryMessageProgressInternal(jobId: String, stepId: String, username: String, action: JobHistoryAction, result: Option[String], jobProgress: Seq[JobProgressRecord], nextRecord: Option[JobHistoryMessage], ctx: RequestContext)
}
