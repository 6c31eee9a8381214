/*
 * Runs a workflow step that creates one job from a configured template and can make the running
 * job wait on it. Each stage sends its result back to this actor as a private message, so the next
 * stage runs inside receive. The stages are: create the job, optionally add dependencies, then
 * report the new job id. Failures send CreateJobError to the original requester.
 */
package esri.workflow.models.steps

import javax.inject.Inject

import akka.Done
import akka.pattern.pipe
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.da.{ConfigDB, Database, JobsDB}
import esri.workflow.models.JobCreator
import esri.workflow.models.da.diagram.DiagramUtils
import esri.workflow.models.rest.CreateJobsResponse
import esri.workflow.models.rest.diagram.Step
import esri.workflow.utils.WMXStringUtils
import play.api.Logger
import play.api.libs.json.Json

import scala.concurrent.{ExecutionContext, Future}

class CreateJobStep @Inject()(db:Database, jobCreator: JobCreator, stringUtils: WMXStringUtils, diagramUtils: DiagramUtils) extends StepActor {

  lazy val jobsDB:JobsDB = db.jobsDB
  lazy val configDB:ConfigDB = db.configDB

  override val logger = Logger(this.getClass)
  private implicit val executionContext: ExecutionContext = context.dispatcher

  /**
   * Messages the actor sends to itself, carrying everything the next stage needs.
   */
  case class JobCreatedResponse(response:CreateJobsResponse,args:CreateJobArgs,stepExecutionInfo:StepExecutionInfo,ctx:RequestContext)
  case class StepFinishedSend(newJobId:String,stepExecutionInfo:StepExecutionInfo)

  def stepReceive = {

    case StepExecuteMessage(stepExecutionInfo,jsonArgs, _) =>
      logger.debug("CreateJobStep executing...")
      logger.debug(s"Json args = ${jsonArgs}")
      // sender() is captured before the future starts, because once the future completes it may
      // refer to another message's sender.
      val s = sender()
      val args = parseArgs[CreateJobArgs](jsonArgs)
      val ctx = RequestContext(stepExecutionInfo.orgInfo.token,stepExecutionInfo.itemId )
      createJob(args,stepExecutionInfo,ctx).map(response => {
        JobCreatedResponse(response,args,stepExecutionInfo,ctx)
      }).pipeTo(self)(sender()).recover {
        case e:Throwable =>
          logger.error(s"Error creating job ${e.getMessage}")
          logger.debug(s"Error creating job",e)
          s ! StepErrorMessage(stepExecutionInfo,"CreateJobError")
          throw e
      }

    case JobCreatedResponse(response:CreateJobsResponse,args:CreateJobArgs,stepExecutionInfo:StepExecutionInfo,ctx:RequestContext) =>
      val s = sender()

      // Only the first id is used, since createJob requests a count of 1. An empty list reports
      // CreateJobError and throws, so no finish message follows.
      val jobId = response.jobIds.headOption match {
        case Some(id) => id
        case _ =>
          logger.error("No jobs created")
          s ! StepErrorMessage(stepExecutionInfo,"CreateJobError")
          throw new Exception()
      }

      if(args.createDependency) {
        createDependency(jobId,stepExecutionInfo,ctx).map(_ => {
          StepFinishedSend(jobId,stepExecutionInfo)
        }).pipeTo(self)(sender()).recover {
          case e:Throwable =>
            logger.error(s"error creating dependency for job ${e.getMessage}")
            logger.debug(s"error creating dependency for job",e)
            s ! StepErrorMessage(stepExecutionInfo,"CreateJobError")
            throw e
        }
      } else self.tell(StepFinishedSend(jobId,stepExecutionInfo),s)

    case StepFinishedSend(newJobId:String,stepExecutionInfo) =>
      val s = sender()

      // The new job id becomes the step's single default output.
      val outputs = Some(Seq(DefaultStepOutput(Some(newJobId))))
      val stepOutputs = Some(StepOutputs(outputs))

      s ! StepFinishedMessage(stepExecutionInfo,stepOutputs = stepOutputs)

  }

  private def createJob(args:CreateJobArgs,stepExecutionInfo:StepExecutionInfo,ctx:RequestContext):Future[CreateJobsResponse] = {
    for {
      jobTemplate <- configDB.getJobTemplate(args.jobTemplateId)(ctx)
      // With createChild set, the new job's parentJob points at the running job; otherwise nothing
      // is overridden.
      overrides = if(args.createChild) Json.obj("parentJob" -> stepExecutionInfo.jobId) else Json.obj()
      response <- jobCreator.createJobs(jobTemplate, 1, overrides, stepExecutionInfo.orgInfo)(ctx)
    } yield {
      logger.debug(s"create job result ${response}")
      response
    }
  }

  private def createDependency(newJobId:String,stepExecutionInfo:StepExecutionInfo,ctx:RequestContext):Future[Set[Done]] = {
    // A single hold id is shared by every dependency added below.
    val holdId = stringUtils.uniqueId()

    //Get current executing step
    for {
      job <- jobsDB.getJobBasic(stepExecutionInfo.jobId)(ctx)
      diagram <- jobsDB.getJobDiagram(job.diagram,job.diagramVersion)(ctx)
      currentStep: Option[Step] = DiagramUtils.findStep(diagram.diagramDetails.steps, stepExecutionInfo.stepId)

      // The next steps of all outgoing paths go into a Set. For example, two paths that both lead
      // to step B yield one dependency.
      possibleSteps: Set[String] = currentStep.get.paths.map(path => path.nextStep).toSet
      futures: Set[Future[Done]] = possibleSteps.map(id => {
        logger.debug(s"adding dependency to step ${stepExecutionInfo.stepId} - dependent on ${id}")
        // Makes the running job's next step depend on the new job, under the shared hold id.
        jobsDB.addDependency(stepExecutionInfo.jobId, id, holdId, stepExecutionInfo.orgInfo.user.username, None, newJobId, None, false)(ctx)
      })
      // Completes when every addition finishes and fails if any of them fails.
      res <- Future.sequence(futures)

    } yield {
        res
    }

  }

}
