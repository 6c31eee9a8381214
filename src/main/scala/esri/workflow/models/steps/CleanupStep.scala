/*
 * Actor step that, on an execute message, reports running and then optionally deletes a job's
 * active versions through the version management client and runs attachment cleanup, each chosen
 * by a flag in the parsed args. The two boolean outcomes are joined and piped back to this actor
 * as a CleanupResults message, which turns them into an error or a finished reply. Version cleanup
 * loads the job from the jobs database and writes back the versions that were not deleted. A stop
 * message is answered with paused.
 */
package esri.workflow.models.steps

import javax.inject.Inject

import akka.pattern.pipe
import esri.workflow.WorkflowConstants.Fields
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.da.Database
import esri.workflow.models.da.DataStoreJob
import esri.workflow.models.portal.VersionManagementServerClient
import esri.workflow.utils.{JsonHelpers, WMXStringUtils}
import play.api.Logger
import play.api.libs.json.Json

import scala.concurrent.{ExecutionContext, Future}

class CleanupStep @Inject()(private val vmsClient: VersionManagementServerClient,
                            stringUtils: WMXStringUtils,
                            private var db: Database) extends StepActor {
  override val logger = Logger(getClass)

  /**
   * On first access reads the jobs database from db and then drops the db reference; later
   * accesses reuse the cached value, so db is not read again.
   */
  lazy val jobsDB = {
    val jobs = db.jobsDB
    db = null
    jobs
  }

  def stepReceive: Receive = {
    case StepExecuteMessage(stepExecutionInfo, jsonArgs, _) =>
      import context.dispatcher

      logger.debug(s"Json args = $jsonArgs")
      val args = parseArgs[CleanupArgs](jsonArgs)
      // Running is reported before any cleanup work starts, with an empty set of allowed actions.
      sender ! StepRunningMessage(stepExecutionInfo, AllowedAction.ValueSet())

      implicit val ctx = RequestContext(stepExecutionInfo.orgInfo.token, stepExecutionInfo.itemId)

      // A flag left off counts as success, so its slot in the results is true.
      val versionCleanupF = if (args.jobVersions) {
        cleanupVersions(stepExecutionInfo.jobId)
      } else {
        Future.successful(true)
      }
      val attachmentCleanupF = if (args.attachments) {
        cleanupAttachments()
      } else {
        Future.successful(true)
      }

      // Order matters: index 0 is the version result and index 1 the attachment result. Any
      // failure turns both into false. The current sender is captured for pipeTo, so the reply
      // sent from CleanupResults reaches the original requester.
      Future.sequence(Seq(
        versionCleanupF,
        attachmentCleanupF
      )).recover {
        case t: Throwable =>
          logger.error(s"Failed to cleanup")
          logger.debug(s"Failed to cleanup", t)
          Seq(false, false)
      }.map(results => CleanupResults(stepExecutionInfo, results)).pipeTo(self)(sender)

    case CleanupResults(stepExecutionInfo, results) =>
      // Versions are checked first; after a failed future both slots are false, so only
      // NotAllVersionsDeleted is reported.
      if (!results.head) {
        sender ! StepErrorMessage(stepExecutionInfo, "NotAllVersionsDeleted")
      } else if (!results(1)) {
        sender ! StepErrorMessage(stepExecutionInfo, "NotAllAttachmentsDeleted")
      } else {
        sender ! StepFinishedMessage(stepExecutionInfo)
      }

    case StepStopMessage(stepExecutionInfo, _, _) => sender ! StepPausedMessage(stepExecutionInfo)

  }

  /**
   * Resolves true when the job has no active versions or every one was deleted, false when any
   * remain; a failed job lookup or delete call fails the future.
   */
  def cleanupVersions(jobId: String)(implicit ctx: RequestContext, ec: ExecutionContext) = {
    for {
      job: DataStoreJob <- jobsDB.getJob(jobId)
      results <- if (job.activeVersions.nonEmpty) {
        vmsClient.deleteVersions(job.activeVersions, ctx.token)
      } else {
        Future.successful(Seq.empty[Boolean])
      }
    } yield {
      if (results.nonEmpty) {
        if (results.contains(true)) {
          //at least one version was deleted; keep the remaining ones as active
          val stillActiveVersions = job.activeVersions.zip(results).filterNot(isDeleted => isDeleted._2).map(_._1)

          val stillActiveJson = JsonHelpers.toStringValue(Json.toJson(stillActiveVersions))
          // The update is not waited for; its failure is only logged and does not change the
          // result.
          jobsDB.updateJobProperties(jobId, Json.obj(
            Fields.activeVersions -> stillActiveJson
          )).recover {
            case t: Throwable =>
              logger.warn(s"Failed to update active versions in job")
              logger.debug(s"Failed to update active versions in job", t)
          }

          stillActiveVersions.isEmpty
        } else {
          // Nothing was deleted, so the stored list is left as is.
          false
        }
      } else {
        //no updates
        true
      }
    }
  }

  def cleanupAttachments() = Future.successful(true)

  /**
   * Internal message carrying the two outcomes from the futures back to this actor.
   */
  case class CleanupResults(stepExecutionInfo: StepExecutionInfo, results: Seq[Boolean])

}
