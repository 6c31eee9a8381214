/*
 * Actor step that creates versions for a job's data sources and reports success or an error code.
 * An execute message starts an asynchronous chain that loads the job, then its diagram, then
 * creates versions. Its outcome is piped back to this actor as a StepResultMessage and unwrapped
 * for the sender.
 */
package esri.workflow.models.steps

import esri.workflow.WorkflowConstants.Fields
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.da.{Database, JobsDB}
import esri.workflow.models.da.DataStoreJob
import esri.workflow.models.portal.VersionManagementServerClient
import esri.workflow.utils.{JsonHelpers, WMXStringUtils}
import javax.inject.Inject
import play.api.Logger
import play.api.libs.json._

import scala.concurrent.{ExecutionContext, Future}

class CreateVersionStep @Inject()(vmsClient: VersionManagementServerClient, stringUtils: WMXStringUtils, db: Database)
  extends StepActor {
  override val logger: Logger = Logger(getClass)

  lazy val jobsDB: JobsDB = db.jobsDB

  protected implicit val ec: ExecutionContext = context.dispatcher

  def stepReceive: Receive = {
    case StepExecuteMessage(stepExecutionInfo, jsonArgs, _) =>
      val args = parseArgs[CreateVersionArgs](jsonArgs)
      sender ! StepRunningMessage(stepExecutionInfo, AllowedAction.ValueSet())
      // The request context carries the org token and item id into every database call of the
      // chain.
      createVersions(args, stepExecutionInfo, RequestContext(stepExecutionInfo.orgInfo.token, stepExecutionInfo.itemId)).map(StepResultMessage) pipeToWithExecutionInfo(stepExecutionInfo, self, sender)

    // On this second pass the piped result is unwrapped, so the sender gets a bare error or
    // finished message.
    case StepResultMessage(Left(err)) => sender ! err
    case StepResultMessage(Right(finished)) => sender ! finished
    // A stop request is only answered with a paused message.
    case StepStopMessage(info, _, _) => sender ! StepPausedMessage(info)
  }

  private def createVersions(args: CreateVersionArgs, stepExecutionInfo: StepExecutionInfo, ctx: RequestContext): Future[Either[StepErrorMessage, StepFinishedMessage]] = {
    for {
      job: DataStoreJob <- jobsDB.getJob(stepExecutionInfo.jobId)(ctx)
      diagram <- jobsDB.getJobDiagram(job.diagram, job.diagramVersion)(ctx)
      // Each call uses the previous result, so a failing lookup fails the whole Future instead of
      // yielding a Left.
      versionedData <- vmsClient.createVersions(stepExecutionInfo, job.jobName, job.jobId, job.activeVersions, diagram.diagramDetails.dataSources, args.accessPermission)
    } yield {
      // Created versions are saved to the job's active versions even when an error follows. For
      // example, 2 of 3 data sources gives a saved list of 2 and CreateVersionNotAllCreated.
      val createdVersions = versionedData.flatten
      createdVersions.nonEmpty match {
        case true =>
          val createdVersionJson = JsonHelpers.toStringValue(Json.toJson(createdVersions))
          jobsDB.updateJobProperties(job.jobId, Json.obj(Fields.activeVersions -> createdVersionJson))(ctx)
        case _ =>
        // do nothing
      }

      // Checks run in order: no data sources, then none created, then fewer created than data
      // sources.
      if (diagram.diagramDetails.dataSources.isEmpty) {
        logger.debug(s"No data sources found for Job: ${stepExecutionInfo.jobId}")
        Left(StepErrorMessage(stepExecutionInfo, "CreateVersionNoData"))
      } else if (createdVersions.isEmpty && diagram.diagramDetails.dataSources.nonEmpty) {
        logger.debug(s"Could not create any versions for Job: ${stepExecutionInfo.jobId}")
        Left(StepErrorMessage(stepExecutionInfo, "CreateVersionNoneCreated"))
      } else if (createdVersions.size < diagram.diagramDetails.dataSources.size) {
        logger.debug(s"Could not create all versions for Job: ${stepExecutionInfo.jobId}")
        Left(StepErrorMessage(stepExecutionInfo, "CreateVersionNotAllCreated"))
      } else {
        Right(StepFinishedMessage(stepExecutionInfo))
      }
    }
  }

}
