/*
 * Serves the REST endpoints for one workflow item's jobs: statistics, search, bulk
 * close/delete/reopen/upgrade, reading and editing a job and its extended and related properties,
 * step actions, comments, history, diagram, location, attachments and step assignment. Most
 * per-job endpoints first pass checkJobAccess, so a job the caller may not see fails as not found,
 * then read or write through JobsDB. Job changes are then reported by fire-and-forget messages to
 * the history, notification and dependency-manager actors, and some also trigger configured
 * activities. Each handler builds a RequestContext from the caller's token and itemId, and the
 * data-access calls take it implicitly.
 */
package esri.workflow.controllers

import akka.actor.ActorRef
import akka.stream.Materializer
import akka.stream.scaladsl.FileIO
import esri.workflow.WorkflowConstants.Privileges
import esri.workflow.actors.DependencyManagerActor.ReleaseDependenciesForJob
import esri.workflow.actors.NotificationActor.SendNotification
import esri.workflow.actors.{JobHistoryMessage, JobNotificationMessage, MessageType, Notification, ReassignedStepNotificationMessage}
import esri.workflow.da.Database
import esri.workflow.da.JobsDB.JobFields
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.exceptions.{InvalidArgumentException, JobLocationException, JobNotFoundException, WorkflowAssignmentException}
import esri.workflow.models.da.diagram.{DiagramUtils, JobDiagram}
import esri.workflow.models.da.{DataStoreJob, DataStoreJobAttachmentDescription, DataStoreJobBasic, JobOptions}
import esri.workflow.models.portal.OrgInfo
import esri.workflow.models.rest._
import esri.workflow.models.{ActivityManager, JobActionExecutor, SharingManager}
import esri.workflow.utils.JsonHelpers.{CustomBodyParser, JsResultValidator}
import esri.workflow.utils._
import javax.inject.{Inject, Named}
import org.apache.commons.io.FilenameUtils
import play.api.Logger
import play.api.libs.json.{JsNull, JsObject, JsValue, Json}
import play.api.mvc.{InjectedController, MultipartFormData}

import scala.concurrent.{ExecutionContext, Future}

/**
  * Handles web requests on the jobs of a workflow item
  */
class JobsController @Inject()(db: Database, actionFactory: ActionFactory, jobActionExecutor: JobActionExecutor,
                               sharingManager: SharingManager, extPropertiesUtils: ExtPropertiesUtils,
                               jobProgressRecordUtils: JobProgressRecordUtils, priorityUtil: PriorityUtil,
                               privilegeUtils: PrivilegeUtils, usersUtils: UsersUtils, activityManager: ActivityManager,
                               stringUtils: WMXStringUtils, diagramUtils: DiagramUtils,
                               dateTimeFactory: ZonedDateTimeFactory,
                               @Named("jobHistoryActor") jobHistory: ActorRef,
                               @Named("notificationActor") notifications: ActorRef,
                               @Named("dependencyManagerActor") dependencyManager: ActorRef)
                              (implicit val ec: ExecutionContext, val mat: Materializer) extends InjectedController {
  private val logger = Logger(this.getClass)
  private val jobsDB = db.jobsDB
  private val configDB = db.configDB

  import actionFactory.{AuthorizedAction, AuthorizedActionFormDataToken}

  /** The job, where the user may see it; one the user may not see is reported as one that does not exist. Administrators
   * are given no job by the sharing check, so it is read for them. */
  private def checkJobAccess(jobId: String, orgInfo: OrgInfo)(implicit ctx: RequestContext): Future[DataStoreJobBasic] = for {
    (allowed, sharedJob) <- sharingManager.validateJobAccessGetJob(jobId, orgInfo.user, ctx)
    // The throw happens inside the for-comprehension's mapping function, so it becomes a failed
    // Future and the read on the next line never runs.
    _ = if (!allowed) throw JobNotFoundException(s"Job $jobId was not found")
    job <- sharedJob.map(Future.successful).getOrElse(jobsDB.getJobBasic(jobId))
  } yield job

  /**
   * Fire-and-forget: the history row is written by the actor after the request may already have
   * answered, and a failure there does not fail the request.
   */
  private def history(jobId: String, stepId: Option[String], orgInfo: OrgInfo, action: JobHistoryAction, result: Option[String] = None)
                     (implicit ctx: RequestContext): Unit = jobHistory ! JobHistoryMessage(jobId, stepId, orgInfo.user.username, action, result, ctx)

  /**
   * Sends the JobUpdated notification that updateJob and setJobLocation send once their writes
   * succeed.
   */
  private def jobUpdated(jobId: String)(implicit ctx: RequestContext): Unit =
    notifications ! SendNotification(ctx.itemId, Notification(MessageType.JobUpdated, JobNotificationMessage(jobId)))

  /**
   * Builds the REST view of a job in four sequential reads: the job with the given options, the
   * diagram of the job's own version, the latest progress records, and the priority name for the
   * stored rank. The current steps are the progress records matched against that diagram version's
   * steps.
   */
  private def restJob(jobId: String, options: JobOptions)(implicit ctx: RequestContext): Future[Job] = for {
    job <- jobsDB.getJob(jobId, options)
    diagram <- jobsDB.getJobDiagram(job.diagram, job.diagramVersion)
    records <- jobsDB.getLatestJobProgress(jobId)
    priority <- priorityUtil.getNameFromRank(job.priorityRank)
  } yield job.asRestJob(priority = priority, diagramName = diagram.diagramName,
    currentSteps = jobProgressRecordUtils.getCurrentSteps(records, diagram.diagramDetails.steps))

  /**
   * The statistics are limited by a where clause on job templates that the sharing manager builds
   * for the user, so jobs of templates the user may not use are left out of the counts.
   */
  def jobStatistics(itemId: String, token: Option[String]) = AuthorizedAction(token, itemId).async(parse.customJsonParser) { request =>
    implicit val ctx: RequestContext = RequestContext(request.orgInfo.token, itemId)
    val query = request.body.validate[JobStatisticsQuery].handleJsError
    for {
      templateWhere <- sharingManager.getJobTemplateWhereClause(request.orgInfo.user, ctx)
      statistics <- jobsDB.getJobStatistics(query, templateWhere)
    } yield Ok(Json.toJson(statistics))
  }

  /**
   * Bulk action on the jobs in the body. Ids the user may not see are dropped first; the remaining
   * ids are mapped to their template ids, and jobs without a template id take no part.
   */
  def manageJobs(itemId: String, token: Option[String]) = AuthorizedAction(token, itemId).async(parse.customJsonParser) { request =>
    implicit val ctx: RequestContext = RequestContext(request.orgInfo.token, itemId)
    val orgInfo = request.orgInfo
    val body = request.body.validate[JobManageBody].handleJsError
    for {
      jobIds <- sharingManager.filterJobs(body.jobIds, orgInfo.user)
      // Close takes the open jobs and Reopen the closed ones, so each writes history and runs activities once
      templateIds <- jobsDB.getJobTemplateIdMap(jobIds, body.`type` match {
        // Close only considers jobs whose closed flag is 0 and Reopen only those at 1; Delete and
        // Upgrade apply no filter.
        case JobManageType.Close => Some(s"${JobFields.closed} = 0")
        case JobManageType.Reopen => Some(s"${JobFields.closed} = 1")
        case _ => None
      }).map(_.filter(_._2.isDefined))
      jobs = templateIds.keys.toSeq
      success <- body.`type` match {
        case JobManageType.Close => for {
          finalStatuses <- configDB.getJobTemplateDefaultFinalStatuses(templateIds.values.flatten.toSeq.distinct)
          // Jobs are grouped by their template's default final status, so each distinct status
          // needs one closeJobs call. E.g. A and B of a template whose final status is
          // Some("Done") and C of a template with none give closeJobs(Seq(A, B), Some("Done")) and
          // closeJobs(Seq(C), None). The result is true if any group call returned true.
          closed <- Future.sequence(templateIds.groupBy(t => t._2.flatMap(finalStatuses.get).flatten).toSeq.map { case (status, group) =>
            jobsDB.closeJobs(group.keys.toSeq, finalStatus = status, messageCode = None)
          }).map(_.contains(true))
          // Close activities run after the jobs are closed; dependency releases and Closed history
          // follow only once both have succeeded.
          _ <- activityManager.triggerActivities(ActivityTypeName.CloseJob, templateIds, orgInfo)
        } yield {
          jobs.foreach { jobId =>
            // Holds that other jobs' steps have on each closed job are released by the dependency
            // manager, which may reactivate and run those steps through the executor's callback
            // actor.
            dependencyManager ! ReleaseDependenciesForJob(jobId, orgInfo, jobActionExecutor.callbackActor, ctx)
            history(jobId, None, orgInfo, JobHistoryAction.Closed)
          }
          closed
        }
        case JobManageType.Delete => for {
          // Delete activities are triggered before the rows are deleted, and the holds that depend
          // on the deleted jobs are released afterwards. No history entry is written for a delete.
          _ <- activityManager.triggerActivities(ActivityTypeName.DeleteJob, templateIds, orgInfo)
          deleted <- jobsDB.deleteJobs(jobs)
        } yield {
          jobs.foreach(jobId => dependencyManager ! ReleaseDependenciesForJob(jobId, orgInfo, jobActionExecutor.callbackActor, ctx))
          deleted
        }
        case JobManageType.Reopen => jobsDB.reopenJobs(jobs).map { reopened =>
          jobs.foreach(jobId => history(jobId, None, orgInfo, JobHistoryAction.Reopened))
          reopened
        }
        // Only the ids that upgradeJobs reports as upgraded get history, and the request reports
        // success when at least one job was upgraded.
        case JobManageType.Upgrade => jobsDB.upgradeJobs(jobs).map { upgraded =>
          upgraded.foreach(jobId => history(jobId, None, orgInfo, JobHistoryAction.Upgraded))
          upgraded.nonEmpty
        }
      }
    } yield Ok(Json.toJson(SuccessResponse(success)))
  }

  /**
   * Same template restriction as jobStatistics, applied to the search query.
   */
  def searchJobs(itemId: String, token: Option[String]) = AuthorizedAction(token, itemId).async(parse.customJsonParser) { request =>
    implicit val ctx: RequestContext = RequestContext(request.orgInfo.token, itemId)
    val query = request.body.validate[JobQuery].handleJsError
    for {
      templateWhere <- sharingManager.getJobTemplateWhereClause(request.orgInfo.user, ctx)
      result <- jobsDB.searchJobs(query, templateWhere)
    } yield Ok(Json.toJson(result))
  }

  def getJob(jobId: String, itemId: String, extProps: Option[Boolean], holds: Option[Boolean], token: Option[String]) =
    AuthorizedAction(token, itemId).async { request =>
      implicit val ctx: RequestContext = RequestContext(request.orgInfo.token, itemId)
      for {
        _ <- checkJobAccess(jobId, request.orgInfo)
        // Extended properties are included unless extProps=false, and holds only when holds=true.
        job <- restJob(jobId, JobOptions(extProps.getOrElse(true), holds.getOrElse(false)))
      } yield Ok(Json.toJson(job))
    }

  /**
   * The body holds the job fields to change, and optionally extendedProperties (a list of property
   * values) and relatedProperties (adds, updates and deletes of related rows).
   */
  def updateJob(jobId: String, itemId: String, token: Option[String]) = AuthorizedAction(token, itemId).async(parse.customJsonParser) { request =>
    implicit val ctx: RequestContext = RequestContext(request.orgInfo.token, itemId)
    val orgInfo = request.orgInfo
    // Both optional parts are validated before any database call, so a malformed body fails
    // without reading the job.
    val extendedEdits = (request.body \ "extendedProperties").asOpt[JsValue].map(_.validate[Seq[PropertyResponse]].handleJsError).getOrElse(Nil)
    val relatedEdits = (request.body \ "relatedProperties").asOpt[JsValue].map(_.validate[RelatedPropertyEdits].handleJsError)
    for {
      _ <- checkJobAccess(jobId, orgInfo)
      job <- jobsDB.getJob(jobId, JobOptions(extProps = false))
      priorities <- priorityUtil.getPriorities
      (changed, updated) = job.applyProperties(request.body, priorities)
      // validate returns Left with a message for a job that breaks its rules, which fails the
      // request before anything is written.
      _ = DataStoreJob.validate(updated).left.foreach(message => throw InvalidArgumentException(message))
      _ <- if (!changed) Future.successful(()) else {
        val before = Json.toJson(job).as[JsObject]
        val after = Json.toJson(updated).as[JsObject]
        // Sends only the differences: fields whose JSON value is new or changed, plus fields that
        // disappeared, sent as null. E.g. before {a: 1, b: 2} and after {a: 3} give {a: 3, b:
        // null}.
        val edits = JsObject(after.fields.filterNot { case (k, v) => before.value.get(k).contains(v) } ++
          (before.keys -- after.keys).toSeq.map(_ -> JsNull))
        jobsDB.updateJobProperties(jobId, edits).map(_ => history(jobId, None, orgInfo, JobHistoryAction.Updated, Some("Table: jobs updated")))
      }
      // The job template is read only when extended or related edits exist, which is what makes
      // the template.get calls below succeed.
      template <- if (extendedEdits.isEmpty && relatedEdits.isEmpty) Future.successful(None) else configDB.getJobTemplate(job.jobTemplateId).map(Some(_))
      _ <- if (extendedEdits.isEmpty) Future.successful(()) else {
        // buildEditMapPartial turns the property values into edits keyed by extended property
        // table, and one history entry is written per edited table.
        val (edits, _) = extPropertiesUtils.buildEditMapPartial(template.get, extendedEdits)
        jobsDB.updateExtendedPropertiesApplyEdits(jobId, edits).map { ok =>
          if (!ok) throw InvalidArgumentException("The extended properties could not be updated")
          edits.keys.foreach(table => history(jobId, None, orgInfo, JobHistoryAction.Updated, Some(s"Table: $table updated")))
        }
      }
      // The writes run in order: job fields, then extended properties, then related rows. A
      // failure stops the request, while the writes of the earlier steps stay stored.
      _ <- relatedEdits.map { related =>
        val (adds, _, addsValid) = extPropertiesUtils.buildRelatedAddMap(template.get, related.adds)
        val (updates, _, updatesValid) = extPropertiesUtils.buildRelatedUpdateMap(template.get, related.updates)
        val (deletes, deletesValid) = extPropertiesUtils.buildRelatedDeleteMap(template.get, related.deletes)
        // All three edit maps are built first, and any invalid one rejects the whole set before
        // any related row is written.
        if (!(addsValid && updatesValid && deletesValid)) throw InvalidArgumentException("The related property edits are not valid")
        jobsDB.updateRelatedProperties(jobId, adds, updates, deletes).map { case (ok, tables) =>
          // History is written for the tables that were changed even when ok is false, before the
          // request fails.
          tables.foreach(table => history(jobId, None, orgInfo, JobHistoryAction.Updated, Some(s"Table: $table updated")))
          if (!ok) throw InvalidArgumentException("Not every related property edit could be made")
        }
      }.getOrElse(Future.successful(()))
      // The job is read again with default options so the response shows the stored result of
      // every edit.
      restUpdated <- restJob(jobId, JobOptions())
    } yield {
      jobUpdated(jobId)
      Ok(Json.toJson(restUpdated))
    }
  }

  /**
   * Runs one job action on the listed steps after the access check; the executor does the
   * step-level work and builds the response.
   */
  def jobAction(jobId: String, itemId: String, token: Option[String]) = AuthorizedAction(token, itemId).async(parse.customJsonParser) { request =>
    implicit val ctx: RequestContext = RequestContext(request.orgInfo.token, itemId)
    val orgInfo = request.orgInfo
    val body = request.body.validate[JobActionBody].handleJsError
    for {
      _ <- checkJobAccess(jobId, orgInfo)
      job <- jobsDB.getJob(jobId, JobOptions(extProps = false))
      response <- body.`type` match {
        case JobActionType.Run => jobActionExecutor.run(job, body.stepIds, orgInfo)
        case JobActionType.Stop => jobActionExecutor.stop(job, body.stepIds)
        case JobActionType.Finish => jobActionExecutor.finish(job, body.stepIds, orgInfo)
        case JobActionType.SetCurrentStep => jobActionExecutor.setCurrent(job, body.stepIds, orgInfo)
        // A Hold with dependentJobId makes the steps wait on that job or its step; without it the
        // hold is a plain one, released at holdScheduledRelease if one is given.
        case JobActionType.Hold => body.dependentJobId match {
          case Some(dependentJobId) => jobActionExecutor.addDependency(job, body.stepIds, dependentJobId, body.dependentStepId, orgInfo)
          case None => jobActionExecutor.addHold(job, body.stepIds, body.holdScheduledRelease, orgInfo)
        }
        case JobActionType.ReleaseHold => body.dependentJobId match {
          case Some(dependentJobId) => jobActionExecutor.releaseDependency(job, body.stepIds, dependentJobId, body.dependentStepId, orgInfo)
          case None => jobActionExecutor.releaseHold(job, body.stepIds, orgInfo)
        }
        // Success is true only when every refreshed step succeeded, which includes an empty step
        // list.
        case JobActionType.RefreshStatus => jobActionExecutor.refreshStatus(job, body.stepIds, orgInfo)
          .map(steps => JobActionResponse(steps.forall(_.status == JobActionStepStatus.Success), steps))
      }
    } yield Ok(Json.toJson(response))
  }

  def getJobComments(jobId: String, itemId: String, token: Option[String]) = AuthorizedAction(token, itemId).async { request =>
    implicit val ctx: RequestContext = RequestContext(request.orgInfo.token, itemId)
    for {
      _ <- checkJobAccess(jobId, request.orgInfo)
      comments <- jobsDB.getJobComments(jobId)
    } yield Ok(Json.obj("comments" -> comments))
  }

  /** The body is {"comment": "..."} */
  def addJobComment(jobId: String, itemId: String, token: Option[String]) = AuthorizedAction(token, itemId).async(parse.customJsonParser) { request =>
    implicit val ctx: RequestContext = RequestContext(request.orgInfo.token, itemId)
    val text = (request.body \ "comment").validate[String].handleJsError
    // The comment id is generated here so it can be returned even though addJobComment only
    // reports success or failure.
    val comment = JobComment(jobId, text, commentId = Some(stringUtils.uniqueId()), username = Some(request.orgInfo.user.username))
    for {
      _ <- checkJobAccess(jobId, request.orgInfo)
      added <- jobsDB.addJobComment(comment)
      _ = if (!added) throw InvalidArgumentException(s"The comment could not be added to job $jobId")
      // A None filter reads the job's template id so that the AddComment activities configured for
      // that template run.
      templateIds <- jobsDB.getJobTemplateIdMap(Seq(jobId), None)
      _ <- activityManager.triggerActivities(ActivityTypeName.AddComment, templateIds, request.orgInfo)
    } yield Ok(Json.obj("commentId" -> comment.commentId))
  }

  def getJobHistory(jobId: String, itemId: String, token: Option[String]) = AuthorizedAction(token, itemId).async { request =>
    implicit val ctx: RequestContext = RequestContext(request.orgInfo.token, itemId)
    for {
      _ <- checkJobAccess(jobId, request.orgInfo)
      entries <- jobsDB.getJobHistory(jobId)
    } yield Ok(Json.obj("history" -> Json.toJson(entries)(play.api.libs.json.Writes.seq(JobHistory.restWrites))))
  }

  def getJobDiagram(jobId: String, itemId: String, token: Option[String]) = AuthorizedAction(token, itemId).async { request =>
    implicit val ctx: RequestContext = RequestContext(request.orgInfo.token, itemId)
    for {
      // The job returned by the access check supplies the diagram id and version, so the diagram
      // is the one the job was created with.
      job <- checkJobAccess(jobId, request.orgInfo)
      diagram <- jobsDB.getJobDiagram(job.diagram, job.diagramVersion)
    } yield Ok(JobDiagram.toRestJson(diagram.copy(diagramDetails = diagram.diagramDetails.copy(steps = diagramUtils.safeDecodeSteps(diagram.diagramDetails.steps)))))
  }

  def getJobLocation(jobId: String, itemId: String, token: Option[String]) = AuthorizedAction(token, itemId).async { request =>
    implicit val ctx: RequestContext = RequestContext(request.orgInfo.token, itemId)
    for {
      _ <- checkJobAccess(jobId, request.orgInfo)
      hasLocation <- jobsDB.hasJobLocation(jobId)
      // The existence check comes first, so a job without a location fails with
      // JobLocationException and not with whatever getJobLocation would do.
      _ = if (!hasLocation) throw JobLocationException(s"Job $jobId has no location")
      location <- jobsDB.getJobLocation(jobId)
    } yield Ok(Json.toJson(LocationBody(location.asRestLocation())))
  }

  def setJobLocation(jobId: String, itemId: String, token: Option[String]) = AuthorizedAction(token, itemId).async(parse.customJsonParser) { request =>
    implicit val ctx: RequestContext = RequestContext(request.orgInfo.token, itemId)
    val location = request.body.validate[LocationBody].handleJsError.location
    // The geometry type is checked while the request is parsed, so an invalid location fails
    // before the access check or any write.
    val geometryType = location.getValidatedType
    for {
      _ <- checkJobAccess(jobId, request.orgInfo)
      success <- jobsDB.setJobLocation(jobId, geometryType, location.geometry, ctx)
    } yield {
      jobUpdated(jobId)
      Ok(Json.toJson(SuccessResponse(success)))
    }
  }

  def getAttachments(jobId: String, itemId: String, token: Option[String]) = AuthorizedAction(token, itemId).async { request =>
    implicit val ctx: RequestContext = RequestContext(request.orgInfo.token, itemId)
    for {
      _ <- checkJobAccess(jobId, request.orgInfo)
      attachments <- jobsDB.getJobAttachments(jobId)
    } yield Ok(Json.obj("attachments" -> attachments.map(_.asJobAttachmentDescription())))
  }

  /** Multipart form: the token, optional alias and folder fields, and one or more files */
  def addAttachments(jobId: String, itemId: String) = AuthorizedActionFormDataToken(itemId).async(parse.multipartFormData) { request =>
    implicit val ctx: RequestContext = RequestContext(request.orgInfo.token, itemId)
    val form = request.body.dataParts
    for {
      _ <- checkJobAccess(jobId, request.orgInfo)
      // Each file gets its own attachment id and a second generated id, and all files share the
      // form's alias and folder. The uploads are started together and the response waits for all
      // of them.
      added <- Future.sequence(request.body.files.map { part =>
        val description = DataStoreJobAttachmentDescription(jobId, stringUtils.uniqueUUID(), Some(stringUtils.uniqueUUID()),
          ScalaRequestBodyUtils.getItemOption(form, "alias").orElse(Some(FilenameUtils.getBaseName(part.filename))), ScalaRequestBodyUtils.getItemOption(form, "folder"),
          None, Some(request.orgInfo.user.username), Some(dateTimeFactory.now()))
        jobsDB.addAttachment(description, FileIO.fromPath(part.ref.path), part.filename, part.contentType, part.fileSize).map(_ => description)
      })
    } yield Ok(Json.obj("attachments" -> added.map(_.asJobAttachmentDescription())))
  }

  /**
   * Linked attachments store a URL and no content, so they get no second generated id.
   */
  def addAttachmentsLinked(jobId: String, itemId: String, token: Option[String]) = AuthorizedAction(token, itemId).async(parse.customJsonParser) { request =>
    implicit val ctx: RequestContext = RequestContext(request.orgInfo.token, itemId)
    val body = request.body.validate[JobAttachmentLinkedBody].handleJsError
    val descriptions = body.attachments.map(a => DataStoreJobAttachmentDescription(jobId, stringUtils.uniqueUUID(), None, Some(a.alias), a.folder,
      Some(a.url), Some(request.orgInfo.user.username), Some(dateTimeFactory.now())))
    for {
      _ <- checkJobAccess(jobId, request.orgInfo)
      _ <- jobsDB.addLinkedAttachments(descriptions)
    } yield Ok(Json.toJson(descriptions.map(d => JobAttachmentLinkedResult(d.alias.get, WMXStringUtils.stripCurlyBraces(d.attachmentId)))))
  }

  /** The attachment's content; a linked attachment redirects to its URL */
  def getAttachment(jobId: String, attachmentId: String, itemId: String, token: Option[String]) = AuthorizedAction(token, itemId).async { request =>
    implicit val ctx: RequestContext = RequestContext(request.orgInfo.token, itemId)
    for {
      _ <- checkJobAccess(jobId, request.orgInfo)
      description <- findAttachment(jobId, attachmentId)
      result <- description.attachmentUri match {
        // A linked attachment stores a URL, so the client is sent there and nothing is streamed.
        case Some(url) => Future.successful(Redirect(url))
        case None => jobsDB.getAttachment(jobId, description.attachmentId).map { case (desc, info, content) =>
          Ok.streamed(content, Some(info.dataSize), Some(info.contentType))
            .withHeaders(CONTENT_DISPOSITION -> s"""attachment; filename="${desc.getFilename(info.attName).replace("\"", "")}"""")
        }
      }
    } yield result
  }

  private def findAttachment(jobId: String, attachmentId: String)(implicit ctx: RequestContext): Future[DataStoreJobAttachmentDescription] =
    // Ids are compared with curly braces removed and case ignored, so "{ABC-1}" matches "abc-1". A
    // missing attachment fails with JobNotFoundException.
    jobsDB.getJobAttachments(jobId).map(_.find(a => WMXStringUtils.stripCurlyBraces(a.attachmentId).equalsIgnoreCase(WMXStringUtils.stripCurlyBraces(attachmentId)))
      .getOrElse(throw JobNotFoundException(s"Attachment $attachmentId of job $jobId was not found")))

  /** Multipart form: the token, optional alias and folder fields, and optionally a file that replaces the content */
  def updateAttachments(jobId: String, attachmentId: String, itemId: String) = AuthorizedActionFormDataToken(itemId).async(parse.multipartFormData) { request =>
    implicit val ctx: RequestContext = RequestContext(request.orgInfo.token, itemId)
    val form = request.body.dataParts
    for {
      _ <- checkJobAccess(jobId, request.orgInfo)
      existing <- findAttachment(jobId, attachmentId)
      // Alias and folder keep their stored values when the form omits them, and the editor and
      // time of the change are always set.
      description = existing.copy(alias = ScalaRequestBodyUtils.getItemOption(form, "alias").orElse(existing.alias),
        folder = ScalaRequestBodyUtils.getItemOption(form, "folder").orElse(existing.folder),
        lastModifiedBy = Some(request.orgInfo.user.username), lastModified = Some(dateTimeFactory.now()))
      // Only the first file is used as new content; with no file only the description is updated.
      _ <- request.body.files.headOption match {
        case Some(part) => jobsDB.updateAttachment(description, FileIO.fromPath(part.ref.path), part.filename, part.contentType, part.fileSize)
        case None => jobsDB.updateAttachment(description)
      }
    } yield Ok(Json.toJson(description.asJobAttachmentDescription()))
  }

  def deleteAttachment(jobId: String, attachmentId: String, itemId: String, token: Option[String]) = AuthorizedAction(token, itemId).async { request =>
    implicit val ctx: RequestContext = RequestContext(request.orgInfo.token, itemId)
    for {
      _ <- checkJobAccess(jobId, request.orgInfo)
      existing <- findAttachment(jobId, attachmentId)
      // Deletes by the stored id, which may differ in braces or case from the one in the path.
      deleted <- jobsDB.deleteAttachment(jobId, existing.attachmentId)
    } yield Ok(Json.toJson(SuccessResponse(deleted)))
  }

  /**
   * Assigns a current step to a user or a group the caller may assign to (JobAssignAny, JobAssignGroup or
   * JobAssignIndividual, as for the assignable users and groups).
   */
  def assignStep(jobId: String, stepId: String, itemId: String, token: Option[String]) = AuthorizedAction(token, itemId).async(parse.customJsonParser) { request =>
    implicit val ctx: RequestContext = RequestContext(request.orgInfo.token, itemId)
    val orgInfo = request.orgInfo
    val body = request.body.validate[AssignmentBody].handleJsError
    // The check starts at once, in parallel with the access check: for a user or group, assignedTo
    // must name a workflow user or group marked assignable; for Unassigned the caller needs one of
    // the three assign privileges.
    val assignable: Future[Boolean] = body.assignedType match {
      case AssignedType.User => usersUtils.getWorkflowUsers(ctx)(orgInfo).map(_.exists(u => body.assignedTo.contains(u.username) && u.assignable))
      case AssignedType.Group => usersUtils.getWorkflowGroups(ctx)(orgInfo).map(_.exists(g => body.assignedTo.contains(g.id) && g.isAssignable))
      case AssignedType.Unassigned =>
        privilegeUtils.checkPrivilegesMatchAny(ctx, Seq(Privileges.JobAssignAny, Privileges.JobAssignGroup, Privileges.JobAssignIndividual))
    }
    for {
      _ <- checkJobAccess(jobId, orgInfo)
      allowed <- assignable
      // The message names the assignee, or the assignee type when assignedTo is empty.
      _ = if (!allowed) throw WorkflowAssignmentException(s"The step cannot be assigned to ${body.assignedTo.getOrElse(body.assignedType.entryName)}")
      job <- restJob(jobId, JobOptions(extProps = false))
      (status, description) <- jobActionExecutor.canReassignStep(job, stepId)
      records <- jobsDB.getLatestJobProgress(jobId)
      written <- jobProgressRecordUtils.getCurrentStepRecord(records, stepId) match {
        case Some(current) if status == JobActionStepStatus.Success =>
          // A new progress record keeps the current record's action and details and changes only
          // the assignee, and only for a current step whose check succeeded.
          jobsDB.writeJobProgress(jobId, stepId, body.assignedTo, body.assignedType, current.stepAction, current.stepDetails, None).map(_.isDefined)
        case _ => Future.successful(false)
      }
      // History, the StepReassigned notification and the AssignJob activities run only when a
      // record was written. The activities get the job as it is after the write.
      _ <- if (!written) Future.successful(()) else {
        history(jobId, Some(stepId), orgInfo, JobHistoryAction.Reassigned, body.assignedTo)
        notifications ! SendNotification(itemId, Notification(MessageType.StepReassigned,
          ReassignedStepNotificationMessage(jobId, stepId, body.assignedTo, body.assignedType)))
        jobsDB.getJob(jobId, JobOptions(extProps = false)).flatMap(activityManager.triggerActivities(ActivityTypeName.AssignJob, _, orgInfo)).map(_ => ())
      }
    } yield Ok(Json.toJson(JobActionResponse(written, Seq(JobActionStepResponse(stepId, status, description)))))
  }
}
