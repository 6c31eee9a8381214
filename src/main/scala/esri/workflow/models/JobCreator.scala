/*
 * Creates one or more jobs from a job template and returns their ids in a CreateJobsResponse.
 * createJobs loads and checks the template's diagram, reads the priorities, and applies any JSON
 * overrides (assignment, job id, status, extended and related properties, location) to the job
 * spawned from the template. It then works through the job count in batches: setUpJobs builds the
 * job copies with names and ids, and jobsDB stores them. For each stored job it sends a
 * notification, two history messages and the create-job activities, and it may run the first step
 * automatically. Last, it refreshes the parent job's ref id when there is a parent job.
 */
package esri.workflow.models

import javax.inject.{Inject, Named}

import akka.Done
import akka.actor.ActorRef
import esri.workflow.WorkflowConstants.{DefaultValues, EXPECTED_ID_LENGTH}
import esri.workflow.models.arcade.ArcadeParser
import esri.workflow.models.da.{DataStoreCurrentStep, DataStoreJob, DataStoreJobTemplate}
import esri.workflow.models.da.diagram.{DataStoreWorkflowDiagram, DiagramUtils}
import esri.workflow.models.portal.{OrgInfo, User}
import esri.workflow.models.rest._
import esri.workflow.models.steps.GeometryType
import esri.workflow.actors.NotificationActor.SendNotification
import esri.workflow.actors._
import esri.workflow.da._
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.exceptions.{InvalidArgumentException, InvalidDiagramException}
import esri.workflow.utils.FutureHelpers.seqFutures
import esri.workflow.utils.JsonHelpers.JsResultValidator
import esri.workflow.utils.{ExtPropertiesUtils, PriorityUtil, WMXStringUtils}
import play.api.libs.json.JsObject
import play.api.{Configuration, Logger}

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

/**
 * Both actor references are used fire-and-forget with tell, so nothing waits for notifications or
 * history writes to finish.
 */
class JobCreator @Inject()(db: Database, validator: Validator, arcadeParser: ArcadeParser, extPropertiesUtils: ExtPropertiesUtils,
                           stringUtils: WMXStringUtils, config: Configuration, jobActionExecutor: JobActionExecutor,
                           priorityUtil: PriorityUtil, activityManager: ActivityManager,
                           @Named("jobHistoryActor") jobHistoryEngine: ActorRef,
                           @Named("notificationActor") notificationEngine: ActorRef)
                          (implicit val ec: ExecutionContext) {
  private val logger: Logger = Logger(this.getClass)
  /**
   * Matches "[index]" in any letter case; getJobName swaps it for a sequence value, so "Inspection
   * [INDEX]" with next value 42 becomes "Inspection 42".
   */
  val indexRegEx = "(?i)\\[index\\]".r
  private lazy val jobsDB: JobsDB = db.jobsDB
  private lazy val configDB: ConfigDB = db.configDB

  /**
   * Throws directly rather than returning a failed future when the template is not active or the
   * job fails validation; because it is called inside flatMap in createJobs, the throw still ends
   * up as a failed future there.
   */
  private def setUpJobs(template: DataStoreJobTemplate, diagram: DataStoreWorkflowDiagram, job: DataStoreJob,
                        user: User, num: Int)
                       (implicit ctx: RequestContext): Future[Seq[DataStoreJob]] = {
    template.state match {
      case JobTemplateState.Active => //good
      case _ => throw new InvalidDiagramException(s"Job was not created, job template ${template.jobTemplateName} is not active")
    }

    validator.validate(job) match {
      case Left(x) => throw new InvalidArgumentException(x)
      case _ => //good
    }

    // An empty owner falls back to the user creating the jobs.
    val ownedBy = if (job.ownedBy == "") user.username else job.ownedBy

    Future.sequence { //we might have to wait for the unique job names to come back
      for (_ <- 1 to num) yield {

        // A blank id gets a fresh unique id for each copy, but a supplied id is reused for every
        // copy, which is why createJobs allows only one job when an id is given.
        val jobId = if (job.jobId.isBlank) stringUtils.uniqueId else job.jobId

        // Each copy asks for its own name, so every job gets a distinct sequence value for
        // "[index]".
        getJobName(job.jobName, ctx, template)
          .map(name => {
            job.copy(jobId = jobId, jobName = name, ownedBy = ownedBy, diagramVersion = diagram.diagramVersion)
          })
      }
    }
  }

  private def getDiagram(diagramId: String)(implicit ctx: RequestContext): Future[DataStoreWorkflowDiagram] = {
    configDB.getDiagram(diagramId) map { d =>
      // a diagram version of -1 means the diagram is not active
      if (d.diagramVersion == -1) {
        throw new InvalidDiagramException(s"Job was not created, diagram ${d.diagramName} is not active")
      }
      d
    }
  }

  /**
   * An empty name uses the template default, trimmed, or DefaultValues.jobTemplateJobName when
   * that default is blank. In that path a sequence value is taken even if the name holds no
   * "[index]". A given name without "[index]" is returned unchanged and uses no sequence value.
   */
  private def getJobName(jobName: String, ctx: RequestContext, template: DataStoreJobTemplate): Future[String] = {
    if (jobName == "") {
      jobsDB.getNextJobNameSeqValue()(ctx) map { nextVal =>
        val tempDefaultName = if (template.defaultJobName.isDefined) template.defaultJobName.get.trim else ""
        val defaultName = if (!tempDefaultName.isBlank) tempDefaultName else DefaultValues.jobTemplateJobName

        indexRegEx.replaceAllIn(defaultName, nextVal.toString)
      }
    } else {
      indexRegEx.findFirstIn(jobName) match {
        case Some(_) => jobsDB.getNextJobNameSeqValue()(ctx) map { nextVal =>
          indexRegEx.replaceAllIn(jobName, nextVal.toString)
        }

        case None => Future.successful(jobName)
      }
    }
  }

  /**
   * Produces the response only after every batch and the parent update have finished; validation
   * errors in overrides stop creation before any job is stored.
   */
  def createJobs(jobTemplate: DataStoreJobTemplate, numJobs: Int, overrides: JsObject, orgInfo: OrgInfo)
                (implicit ctx: RequestContext): Future[CreateJobsResponse] = {
    logger.debug(s"Creating $numJobs job(s) from job template ${jobTemplate.jobTemplateId}")

    val job = jobTemplate.spawnJob

    getDiagram(job.diagram)
      .map(diagram => {
        // the first step of the diagram, only if it is an automatic step
        val autoExecuteStep =
          // Some(stepId) only when the diagram's first step is automatic, otherwise None.
          DiagramUtils.getFirstStep(diagram.diagramDetails.steps).filter(_.automatic).map(_.id)

        (diagram, autoExecuteStep)
      }).flatMap {
      case (diagram, autoExecuteStep) =>
        priorityUtil.getPriorities.flatMap(priorities => {
          val defaultCurStep: DataStoreCurrentStep = DataStoreCurrentStep(
            assignedTo = jobTemplate.defaultAssignedTo,
            assignedType = jobTemplate.defaultAssignedType.getOrElse(AssignedType.Unassigned),
            currentStepName = Some(diagram.diagramDetails.initialStepName),
            currentStepId = Some(diagram.diagramDetails.initialStepId))

          // With no overrides the template defaults are used, the job id stays empty and no
          // uniqueness check is asked for.
          val (tempJob, assignedType, assignedToOpt, jobId, checkIdIsUnique) = if (overrides.keys.nonEmpty) {
            // applyProperties returns a pair; only its second element, the job with overrides
            // applied, is kept.
            val jobWithOverrides = job.applyProperties(overrides, priorities)._2

            val assignedToOverride = (overrides \ "assignedTo").asOpt[String] match {
              case Some(x) => Some(x)
              case None => defaultCurStep.assignedTo
            }

            val assignmentTypeWithOverrides = (overrides \ "assignedType").toOption match {
              case Some(x) => x.validate[AssignedType].handleJsError
              case _ => defaultCurStep.assignedType
            }

            val jobIdWithCheck = (overrides \ "jobId").asOpt[String] match {
              case Some(id) =>
                // An explicit id must have exactly EXPECTED_ID_LENGTH characters and allows
                // numJobs of 1 only.
                if (id.length != EXPECTED_ID_LENGTH) {
                  throw InvalidArgumentException(s"Job id expected to be $EXPECTED_ID_LENGTH characters")
                }

                if (numJobs > 1)
                  throw InvalidArgumentException("Only one job is allowed when job id is specified")

                (id, true)

              case None =>
                ("", false)
            }

            (jobWithOverrides, assignmentTypeWithOverrides, assignedToOverride, jobIdWithCheck._1, jobIdWithCheck._2)
          } else {
            (job, defaultCurStep.assignedType, defaultCurStep.assignedTo, "", false)
          }

          // The status comes from the overrides only when the key "jobStatus" is present;
          // otherwise the template default or an empty string is used, and either one is trimmed.
          val jobStatus = (if (overrides.keys.contains("jobStatus")) tempJob.jobStatus else jobTemplate.defaultStatus.getOrElse("")).trim

          // An empty jobId here makes setUpJobs create a unique id for each job.
          val job2 = tempJob.copy(jobId = jobId, createdBy = orgInfo.user.username, jobStatus = jobStatus)

          val maybeParentJobId: Option[String] = job2.parentJob

          //check for valid expression and value obtained if necessary
          val (assignedTypeParsed, assignedToParsed) = assignedToOpt map { x =>
            (assignedType, arcadeParser.parseStrict(ctx, orgInfo.user, Some(job2))(x))
          } getOrElse (AssignedType.Unassigned, None)

          val step = defaultCurStep.copy(assignedTo = assignedToParsed, assignedType = assignedTypeParsed)

          val extendedProperties = (overrides \ "extendedProperties").toOption match {
            case Some(x) => x.validate[Seq[PropertyResponse]].handleJsError
            case _ => Seq()
          }
          logger.debug(s"Extended property overrides: $extendedProperties")

          // Extended properties are only built when the template defines extended property tables;
          // otherwise the map is empty and counts as valid.
          val (extPropMap, allValidExtProps) =
            if (jobTemplate.extendedPropertyTableDefinitions.isDefined && jobTemplate.extendedPropertyTableDefinitions.get.nonEmpty) {
              val t = extPropertiesUtils.buildEditMapFull(jobTemplate, extendedProperties)
              logger.trace(s"Parsed extended properties = $t")
              t
            } else {
              (Map.empty[String, Seq[AddEditProperty]], true)
            }

          val relatedProperties = (overrides \ "relatedProperties").toOption match {
            case Some(x) => x.validate[Seq[RelatedPropertyAdd]].handleJsError
            case _ => Seq()
          }
          logger.debug(s"Related property overrides: $relatedProperties")

          val (relPropMap, allValidRelProps) =
            // Related properties also need the overrides to contain related properties; only
            // elements one and three of the built tuple are kept.
            if (jobTemplate.extendedPropertyTableDefinitions.isDefined && jobTemplate.extendedPropertyTableDefinitions.get.nonEmpty && relatedProperties.nonEmpty) {
              val t = extPropertiesUtils.buildRelatedAddMap(jobTemplate, Some(relatedProperties))
              logger.trace(s"Parsed related properties = $t")
              (t._1, t._3)
            } else {
              (Map.empty[String, Seq[Seq[PropertyField]]], true)
            }

          // Without a location there is no geometry, and Polygon is only a placeholder type.
          val (geometryType, geometry) = (overrides \ "location").toOption match {
            case Some(x) =>
              logger.trace(s"Job has location: $x")
              val location = x.validate[Location].handleJsError
              (location.getValidatedType, location.geometry)

            case None =>
              (GeometryType.Polygon, None)  //doesn't matter what type
          }

          // True only for a step of type User whose assignee matches the creating user by
          // usernameEquals.
          val firstStepAssignedToCurrent = step.assignedType == AssignedType.User && step.assignedTo.exists(otherUsername => orgInfo.user.usernameEquals(otherUsername))

          // The batch size comes from configuration and falls back to 100 when it is missing or
          // unreadable; for 250 jobs that gives batches of 100, 100 and 50.
          val batchSize = Try(config.get[Int]("wmx.featureBatchSize")).getOrElse(100)
          val batches = (1 to numJobs).grouped(batchSize)
          seqFutures(batches)(batch => {
            setUpJobs(jobTemplate, diagram, job2, orgInfo.user, batch.size).flatMap(dsJobs => {
              jobsDB.createJobs(dsJobs, extPropMap, relPropMap, geometryType, geometry, step,
                checkForUniqueJobId = checkIdIsUnique).map(jobIds => {

                dsJobs.foreach(newJob => {
                  autoExecuteStep.foreach(stepId => {
                    //RULE: If assignedTo is CURRENT_USER and step is auto execute, this applies to each job:
                    //1) Assigned type must be user and assigned to current user
                    //2) The diagram's first step must be an automatic step

                    if (firstStepAssignedToCurrent) {
                      // The run is not awaited; if it fails, the failure is only logged and does
                      // not fail job creation.
                      jobActionExecutor.run(newJob, Some(Seq(stepId)), orgInfo)
                        .failed.foreach(t => {
                        logger.warn(s"Unable to automatically execute newly created job ${newJob.jobId}")
                        logger.debug("Unable to automatically execute newly created job", t)
                      })
                    } else {
                      logger.debug(s"Not auto executing first step as it's not assigned to the current user. " +
                        s"AssignedType = ${step.assignedType}. AssignedTo = ${step.assignedTo}")
                    }
                  })

                  val notification = Notification(MessageType.Created, StringMessage(s"Job ${newJob.jobId} was created by ${newJob.createdBy}"))
                  // The notification goes to the item in the request context.
                  notificationEngine ! SendNotification(ctx.itemId, notification)

                  // Each job records Created and then Activated, both at the initial step.
                  jobHistoryEngine ! JobHistoryMessage(newJob.jobId, step.currentStepId, orgInfo.user.username, JobHistoryAction.Created, None, ctx)
                  jobHistoryEngine ! JobHistoryMessage(newJob.jobId, step.currentStepId, orgInfo.user.username, JobHistoryAction.Activated, None, ctx)

                  activityManager.triggerActivities(ActivityTypeName.CreateJob, newJob, orgInfo)
                })

                jobIds
              })
            })
          }).flatMap(nestedIds => {
            maybeParentJobId.map(parentJobId => {
              // A new unique ref id is written on the parent; any failure is logged and turned
              // into Done, so the jobs are still reported as created.
              jobsDB.populateParentRefId(parentJobId, stringUtils.uniqueId).recover {
                case t: Throwable =>
                  logger.error(s"Unable to update parent job ref Id for job $parentJobId", t)
                  Done
              }
            }).getOrElse(Future.successful(Done)).map(_ => {
              // The warning appears only when properties were supplied in the overrides and some
              // of them did not pass.
              val maybeMsg = if ((extendedProperties.nonEmpty && !allValidExtProps) ||
                (relatedProperties.nonEmpty && !allValidRelProps)) {
                Option("Unable to update all properties")
              } else {
                None
              }

              // Some(true) means an automatic run was started, not that it succeeded, since the
              // run results are never awaited.
              val autoExecuted = if (autoExecuteStep.isDefined && firstStepAssignedToCurrent) Some(true) else None

              // Each batch returns its own id list; flattening gives one list in batch order.
              CreateJobsResponse(nestedIds.flatten, maybeMsg, autoExecuted)
            })
          })
        })
    }
  }
}
