/*
 * Handles a workflow step that asks a client to open an app URL and then waits for the client's
 * reply. When a step runs, the step loads the job, its latest progress and its diagram, and
 * evaluates the URL argument as Arcade. It then sends the caller a notification carrying the URL
 * and the new-browser flag. A partial info request gets the same notification with an empty URL. A
 * full request is replayed to this actor as an execute message. A client reply finishes the step
 * with the URL as output, and a stop request is answered as paused.
 */
package esri.workflow.models.steps

import javax.inject.Inject

import esri.workflow.actors._
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.da.{ConfigDB, JobsDB}
import esri.workflow.models.arcade.{ArcadeParseMode, ArcadeParser}
import play.api.Logger

import scala.concurrent.ExecutionContext

class OpenAppStep @Inject()
(
  arcadeParser: ArcadeParser,

  jobsDB: JobsDB,
  configDB: ConfigDB
) extends StepActor {
  private implicit val executionContext: ExecutionContext = context.dispatcher
  override val logger = Logger(this.getClass)

  override def stepReceive = {
    case StepExecuteMessage(stepExecutionInfo, jsonArgs, stepHelp) =>
      // Captured before the asynchronous lookups, because `sender` may refer to a different actor
      // by the time the future completes.
      val s = sender
      val openAppArgs = parseArgs[OpenAppArgs](jsonArgs)
      // The `appUrl` object is parsed a second time as `AppUrlArg` to pull out its `value`.
      val args = parseArgs[AppUrlArg](Some(openAppArgs.appUrl))
      val urlArg = args.value
      implicit val ctx = RequestContext(stepExecutionInfo.orgInfo.token, stepExecutionInfo.itemId)

      for {
        // The guard passes only a non-null job to the steps below.
        job <- jobsDB.getJob(stepExecutionInfo.jobId) if job != null
        jobProgress <- jobsDB.getLatestJobProgress(stepExecutionInfo.jobId)
        diagram <- configDB.getDiagram(job.diagram, job.diagramVersion)
      } yield {
        // The URL argument may hold an Arcade expression; fall back to the raw value if it can't be parsed
        val parsedUrl = arcadeParser.parseStrict(
          ctx,
          stepExecutionInfo.orgInfo.user,
          Some(job),
          jobProgress,
          None,
          Some(diagram))(
          urlArg,
            parseMode = ArcadeParseMode.URL
        ).getOrElse(urlArg)

        val msg = OpenAppStepInfoRequiredNotificationMessage(
          stepExecutionInfo.jobId,
          stepExecutionInfo.stepId,
          "StepRunning",
          AllowedAction.ValueSet(
            AllowedAction.Pause,
            AllowedAction.Finish
          ),
          stepHelp.helpText,
          parsedUrl,
          openAppArgs.openInNewBrowser.getOrElse(false)
        )
        s ! StepInfoRequiredMessage(stepExecutionInfo, msg)
      }

    case GetInfoRequiredMessage(stepExecutionInfo, jsonArgs, stepHelp, isPartial) =>
      val s = sender
      val openAppArgs = parseArgs[OpenAppArgs](jsonArgs)

      // A partial request skips the database lookups and Arcade evaluation, so its URL is empty.
      if(isPartial) {
        val msg = OpenAppStepInfoRequiredNotificationMessage(
          stepExecutionInfo.jobId,
          stepExecutionInfo.stepId,
          "StepRunning",
          AllowedAction.ValueSet(
            AllowedAction.Pause,
            AllowedAction.Finish
          ),
          stepHelp.helpText,
          "",
          openAppArgs.openInNewBrowser.getOrElse(false)
        )

        s ! StepInfoRequiredMessage(stepExecutionInfo, msg)
      } else {
        // Passing `s` as the sender lets the execute branch reply to the original requester.
        self.tell(StepExecuteMessage(stepExecutionInfo, jsonArgs, stepHelp), s)
      }

    case StepInfoReceivedMessage(stepExecutionInfo, stepResponse, _) =>
      logger.trace(s"Got response from step ${stepExecutionInfo.stepId} on job ${stepExecutionInfo.jobId}")

      stepResponse match {
        case OpenAppStepInfo(_, _, x, url) =>
          logger.trace(s"Step ${stepExecutionInfo.stepId} response: openAppResponse=$x, url=$url")

          // Every pair matches the single wildcard case, so `url2` is always `url`.
          val (_, url2) = (x, url) match {
            case _ =>
              logger.trace("Open App is done running")
              (true, url)
          }

          // `Some("a")` becomes a single default output holding "a". `None` gives no outputs.
          sender ! StepFinishedMessage(stepExecutionInfo, stepOutputs = url2.map(url => StepOutputs(Some(Seq(DefaultStepOutput(Some(url)))))))
        // Any other response type gets an error reply, and the exception is then left to the
        // actor's supervisor.
        case x =>
          logger.trace(s"Received $x instead")
          sender ! StepErrorMessage(stepExecutionInfo, "InvalidResponse")
          throw new Exception
      }

    // A stop request does not end the step; it is reported back as paused.
    case StepStopMessage(stepExecutionInfo, _, _) =>
      sender ! StepPausedMessage(stepExecutionInfo)
  }
}
