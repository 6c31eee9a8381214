/*
 * An actor that runs a Pro mapping step by telling the client which project to use and which items
 * to open and import, then waiting for its answer. On execute, it looks up the job, its latest
 * progress and its diagram, resolves the project path with Arcade, and replies with an
 * info-required notification. A partial info request is answered from the arguments alone. A full
 * request is sent back to this actor as an execute message. A reply that reports done saves any
 * comment and finishes the step, and a reply that does not report done ends the step with an
 * error. A stop request is acknowledged as paused.
 */
package esri.workflow.models.steps

import javax.inject.Inject

import esri.workflow.actors._
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.da.{ConfigDB, Database, JobsDB}
import esri.workflow.models.ActivityManager
import esri.workflow.models.arcade.{ArcadeParseMode, ArcadeParser}
import esri.workflow.utils.WMXStringUtils

import scala.concurrent.ExecutionContext

class ProMappingStep @Inject()(db: Database,
                               arcadeParser: ArcadeParser,
                               val stringUtils: WMXStringUtils,
                               val activityManager: ActivityManager) extends StepActor with StepComments {

  /**
   * Future callbacks in the for-comprehension below run on this actor's dispatcher.
   */
  private implicit val executionContext: ExecutionContext = context.dispatcher

  override val logger = play.api.Logger(getClass)
  implicit lazy val jobsDB: JobsDB = db.jobsDB
  implicit lazy val configDB: ConfigDB = db.configDB

  override def stepReceive: Receive = {
    case StepExecuteMessage(stepExecutionInfo, jsonArgs, stepHelp) =>
      val args = parseArgs[ProMappingStepArgs](jsonArgs)
      implicit val ctx = RequestContext(stepExecutionInfo.orgInfo.token, stepExecutionInfo.itemId)
      // The sender is captured now because sender() read later, inside a Future callback, may
      // belong to a later message.
      val s = sender()

      // The three lookups run one after another, and the reply is built only after all of them
      // succeed.
      for {
        job <- jobsDB.getJob(stepExecutionInfo.jobId, ctx)
        jobProgress <- jobsDB.getLatestJobProgress(stepExecutionInfo.jobId)
        diagram <- configDB.getDiagram(job.diagram, job.diagramVersion)
      } yield {
        val parsedProjectInfo = args.projectInfo.map { projectInfo =>
          // For example, a Template project's path is parsed in URL mode, and if parseStrict gives
          // None the raw path is kept.
          val parsedUrl = arcadeParser.parseStrict(
            ctx,
            stepExecutionInfo.orgInfo.user,
            Some(job),
            jobProgress,
            Some(stepExecutionInfo.stepId),
            Some(diagram)
          )(
            projectInfo.path,
            // template project paths are parsed as URLs
            if (projectInfo.`type` == ProjectType.Template) ArcadeParseMode.URL else ArcadeParseMode.Standard
          ).getOrElse(projectInfo.path)

          // Only the path is replaced, and the project type is kept.
          projectInfo.copy(path = parsedUrl)
        }

        // Missing item lists become empty and errorInspector defaults to false, while
        // activeVersions come from the job record.
        val msg = ProMappingStepInfoRequiredNotificationMessage(
          jobId = stepExecutionInfo.jobId,
          stepId = stepExecutionInfo.stepId,
          msgCode = "StepRunning",
          allowedActions = AllowedAction.ValueSet(AllowedAction.Pause, AllowedAction.Finish),
          helpText = stepHelp.helpText,
          projectInfo = parsedProjectInfo,
          openProItems = args.openProItems.getOrElse(Seq.empty),
          importPortalItems = args.importPortalItems.getOrElse(Seq.empty),
          activeVersions = job.activeVersions,
          zoomToLocation = args.zoomToLocation,
          errorInspector = args.errorInspector.getOrElse(false),
          canComment = args.canComment,
          commentRequired = args.commentRequired
        )
        s ! StepInfoRequiredMessage(stepExecutionInfo, msg)
      }

    case GetInfoRequiredMessage(stepExecutionInfo, jsonArgs, stepHelp, isPartial) =>
      val s = sender()
      // A partial request is answered without any lookups, so the project, the items and the
      // versions are left empty.
      if (isPartial) {
        val args = parseArgs[ProMappingStepArgs](jsonArgs)
        val msg = ProMappingStepInfoRequiredNotificationMessage(
          jobId = stepExecutionInfo.jobId,
          stepId = stepExecutionInfo.stepId,
          msgCode = "StepRunning",
          allowedActions = AllowedAction.ValueSet(AllowedAction.Pause, AllowedAction.Finish),
          helpText = stepHelp.helpText,
          projectInfo = None,
          openProItems = Seq.empty,
          importPortalItems = Seq.empty,
          activeVersions = Seq.empty,
          zoomToLocation = args.zoomToLocation,
          errorInspector = args.errorInspector.getOrElse(false),
          canComment = args.canComment,
          commentRequired = args.commentRequired
        )
        s ! StepInfoRequiredMessage(stepExecutionInfo, msg)
      } else {
        // The message is re-sent as an execute message with s as its sender, so the full reply
        // reaches the original requester.
        self.tell(StepExecuteMessage(stepExecutionInfo, jsonArgs, stepHelp), s)
      }

    case StepInfoReceivedMessage(stepExecutionInfo, stepResponse, jsonArgs) =>
      val args = parseArgs[ProMappingStepArgs](jsonArgs)
      logger.trace(s"Got response from step ${stepExecutionInfo.stepId} on job ${stepExecutionInfo.jobId}")
      stepResponse match {
        case ProMappingStepInfo(_, _, done, maybeComment) =>
          // Only a reply with done set to true completes the step.
          if (done) {
            logger.trace("Pro mapping step is done")
            val comment = getComment(maybeComment, args.canComment, args.commentRequired,  stepExecutionInfo)
            val newCommentId = saveComment(comment, stepExecutionInfo)
            // Step outputs are attached only when saveComment returns a comment id, and otherwise
            // they are None.
            val stepOutput = newCommentId.map { id => StepOutputs(None, None, None, Some(id))}
            sender() ! StepFinishedMessage(stepExecutionInfo, stepOutputs = stepOutput)
          } else {
            logger.trace("Pro mapping step failed to run")
            sender() ! StepErrorMessage(stepExecutionInfo, "FailedToOpenItems")
          }
        // Any response that is not a ProMappingStepInfo is rejected as InvalidResponse.
        case _ =>
          sender() ! StepErrorMessage(stepExecutionInfo, "InvalidResponse")
      }

    // A stop is always answered as paused, with no other cleanup.
    case StepStopMessage(stepExecutionInfo, _, _) =>
      sender() ! StepPausedMessage(stepExecutionInfo)
  }

}
