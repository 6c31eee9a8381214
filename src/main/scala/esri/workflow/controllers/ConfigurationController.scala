package esri.workflow.controllers

import java.util.regex.Pattern
import javax.inject.Inject

import akka.stream.Materializer
import esri.workflow.da.{ConfigDB, Database}
import esri.workflow.models.da.diagram.DiagramUtils
import esri.workflow.models._
import esri.workflow.models.da.templates.TemplateUtils
import esri.workflow.models.portal.Organization
import esri.workflow.utils.{ActionFactory, ExtPropertiesUtils, PriorityUtil, WMXStringUtils}
import play.api.Logger
import play.api.mvc.{ControllerComponents, InjectedController}
import play.api.cache.AsyncCacheApi

import scala.concurrent.ExecutionContext
import esri.workflow.WorkflowConstants.DefaultValues.jobTemplateJobName
import esri.workflow.WorkflowConstants.Privileges.AdminAny
import esri.workflow.WorkflowConstants._
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.exceptions._
import esri.workflow.models.da.{DataStoreJobTemplate, ItemType}
import esri.workflow.models.portal.UserLevel
import esri.workflow.models.rest._
import esri.workflow.models.ActivityManager
import esri.workflow.utils.JsonHelpers._
import esri.workflow.utils._
import org.apache.commons.lang3.StringUtils
import play.api.libs.json.{JsObject, JsValue, Json}
import play.api.mvc._
import scala.concurrent.Future
import play.api.libs.json.Reads._
import play.api.libs.json._
import esri.workflow.WorkflowConstants.Privileges
import esri.workflow.models.da._
import esri.workflow.models.portal.User.UserComparisons
import esri.workflow.utils.FutureHelpers.seqFutures
import esri.workflow.utils.JsonHelpers.{CustomBodyParser, JsResultValidator}
import esri.workflow.utils.AuthorizedRequest
import akka.Done
import esri.workflow.exceptions.{InvalidArgumentException, InvalidDiagramException, WorkflowException}
import esri.workflow.models.da.DataStoreAutomation
import esri.workflow.models.da.diagram.{DataStoreWorkflowDiagram, DiagramDetails, DiagramUtils}
import esri.workflow.models.rest.diagram.{DataSource, Step, WorkflowDiagram}
import esri.workflow.models.rest.{AutomationAdd, AutomationSchedule}
import esri.workflow.utils.FutureHelpers
import esri.workflow.WorkflowConstants
import play.api.libs.json.Json
import play.api.mvc.InjectedController
import scala.util.Try
import esri.workflow.WorkflowConstants.SystemSettings._
import esri.workflow.exceptions.InvalidArgumentException
import esri.workflow.models.da.{DataStoreSettings, _}
import esri.workflow.utils.PriorityUtil

class ConfigurationController @Inject() (org: Organization, db: Database,
                                         stringUtils: WMXStringUtils, extPropertiesUtils: ExtPropertiesUtils, diagramUtils: DiagramUtils, templateUtils: TemplateUtils,
                                         actionFactory: ActionFactory, cacheApi: AsyncCacheApi,
                                         sharingManager: SharingManager, taskScheduler: TaskScheduler, jobCreator: JobCreator,
                                         priorityUtil: PriorityUtil)(implicit val ec: ExecutionContext, val mat: Materializer) extends InjectedController {
  private val logger = Logger(this.getClass)
  /**
   * Implicit so calls in this class that take a ConfigDB get it without passing it; lazy so
   * db.configDB is read on first use, not at construction.
   */
  implicit lazy val configDB: ConfigDB = db.configDB
  /**
   * Lazy because InjectedController receives its ControllerComponents by setter injection after
   * construction, so reading them in the constructor would fail.
   */
  lazy val cc: ControllerComponents = controllerComponents

  // Matches setting names that start with "smtp", ignoring case
  private lazy val smtpSettingPattern: Pattern = Pattern.compile("^smtp.*", Pattern.CASE_INSENSITIVE)

  /**
    * Controller for REST endpoints used to configure workflow manager application
    */

  /**
    * Gets all job templates
    * @return  A future result containing the job templates as JSON
    *          An empty sequence is returned if no job templates are found
    */
  def getJobTemplates(itemId: String, qToken: Option[String]): Action[AnyContent] =
    actionFactory.AuthorizedAction(qToken, itemId).async { request: AuthorizedRequest[AnyContent] =>
      implicit val rc: RequestContext = RequestContext(request.orgInfo.token, itemId)
      for {
        jobTemplates <- configDB.getJobTemplates
        // Only templates shared with the requesting user are returned.
        filteredTemplates <- sharingManager.filterItems[JobTemplateDescription](ItemType.JobTemplate, jobTemplates,
          d => d.jobTemplateId, request.orgInfo.user)
      } yield Ok(Json.obj("jobTemplates" -> filteredTemplates))
  }

  /**
    * Get a job template
    * @param jobTemplateId  The ID of the job template
    * @return  A future result containing the job template JSON
    *          A missing config item exception will be returned if the job template is not found
    */
  def getJobTemplate(jobTemplateId: String, itemId: String, qToken: Option[String]): Action[AnyContent] =
    actionFactory.AuthorizedAction(qToken, itemId).async { request: AuthorizedRequest[AnyContent] =>
      implicit val rc: RequestContext = RequestContext(request.orgInfo.token, itemId)
      for {
        // Denied access is reported as not found, so a caller without access cannot tell whether
        // the template exists.
        _ <- sharingManager.validateAccess(ItemType.JobTemplate, jobTemplateId, request.orgInfo.user) map {
          case false => throw MissingConfigItemException(s"Job template $jobTemplateId was not found")
          case true => true
        }
        workflow <- configDB.getJobTemplate(jobTemplateId)
        // The template stores a priority rank, but the response carries the priority name. Create
        // and update map the name back to a rank.
        priorityName <- priorityUtil.getNameFromRank(workflow.defaultPriorityRank)
      } yield {
        val jobTemplate = workflow.asJobTemplate(defaultPriorityName = priorityName)
        Ok(Json.toJson(jobTemplate))
      }
    }

  /**
    * Delete a job template
    * @param jobTemplateId  The ID of the job template to delete
    * @return  A future result containing a JSON object indicating if the deletion was successful
    *          A workflow exception is thrown if the job template is in use by one or more jobs
    */
  def deleteJobTemplate(jobTemplateId: String, itemId: String, qToken: Option[String]): Action[AnyContent] =
    // Authorization runs first, then the admin privilege check, then the user type restriction.
    actionFactory.AuthorizedAction(qToken, itemId)
      .andThen(actionFactory.PrivilegedActionMatchAny(AdminAny))
      .andThen(actionFactory.RestrictedUTAction(UserLevel.Level2))
      .async { request =>
        implicit val rc: RequestContext = RequestContext(request.orgInfo.token, itemId)

      for {
          // The in-use check runs before deletion, so a template still referenced by jobs is left
          // untouched and nothing else is cleaned up.
          workflowInUseByJobs <- configDB.jobTemplateInUse(jobTemplateId) map {
              case true => throw new WorkflowException(s"Job template $jobTemplateId was not deleted, job template used in jobs")
              case false => false
            }
          success <- configDB.deleteJobTemplate(jobTemplateId)
          // The cached entry for this item and template is cleared only after a successful delete.
          _ <- if(success) cacheApi.remove(ActivityManager.getCacheKey(rc.itemId, jobTemplateId))
          else Future.successful(akka.Done)
          automations <- configDB.getJobTemplateAutomations(jobTemplateId)
          automationSeq = automations.map(a => (a.automationId, a))
          _ = logger.debug(s"Deleting ${automationSeq.length} existing schedules for job template $jobTemplateId")
          (deleteScheduleSuccess, deleteSubscriptionSuccess) <- if (automations.nonEmpty) deleteSchedules(jobTemplateId, automationSeq, request.orgInfo.user) else Future.successful((true, false))
        } yield {
          // Schedule clean-up failures are only logged. The response still reports the outcome of
          // the template deletion itself.
          if(!deleteScheduleSuccess)
            logger.warn(s"Unable to delete all schedules associated with job template $jobTemplateId.  This will require manual clean-up.")
          Ok(Json.obj("success" -> success))
        }
      }

  /**
    * Add a new job template
    * @return  A future result containing the id of the new job template
    *          An invalid argument exception is thrown if the job template name or id is invalid
    *          An insufficient privileges exception is thrown if extended property tables are to be created
    *            or updated and the user does not have the privilege to publish hosted feature layers
    */
  def createJobTemplate(itemId: String, qToken: Option[String]): Action[JsValue] =
    actionFactory.AuthorizedAction(qToken, itemId)
      .andThen(actionFactory.PrivilegedActionMatchAny(AdminAny))
      .andThen(actionFactory.RestrictedUTAction(UserLevel.Level2))
      .async(parse.customJsonParser) { request =>
        val template = JsResultValidator[JobTemplate](request.body.validate[JobTemplate]).handleJsError
        // The name and table definitions are checked before any ID is taken or generated.
        validateJobTemplate(template)
        // A caller-supplied ID must be checked for uniqueness when stored, while a generated ID
        // skips that check.
        val (jobTemplateId, checkIdIsUnique) = template.jobTemplateId match {
          // Only the length of a supplied ID is checked here; its characters are not.
          case Some(id) => if(id.length != EXPECTED_ID_LENGTH)
            throw InvalidArgumentException(s"Job template id expected to be $EXPECTED_ID_LENGTH characters")
            (id, true)
          case None => (stringUtils.uniqueId, false)
        }
        // If no default job name is given, the shared default is stored.
        val defaultJobName = template.defaultJobName.getOrElse(jobTemplateJobName)
        val extProTables = template.extendedPropertyTableDefinitions.getOrElse(Seq())
        val (newTables, addExistingTables, addAndUpdateExistingTables) = if(extProTables.nonEmpty)
          extPropertiesUtils.groupTableDefinitionsByUpdateType(extProTables) else (Seq(), Seq(), Seq())
        // Associating with existing tables as they stand needs no publish privilege. Creating a
        // table, or changing an existing one, does.
        if(newTables.nonEmpty || addAndUpdateExistingTables.nonEmpty) {
          val hasPublishPrivilege: Boolean = request.orgInfo.user.privileges.contains(PortalPrivileges.publishFeatures)
          if (!hasPublishPrivilege) {
             throw InsufficientPrivilegesException("User must have the Publish Hosted Feature Layers " +
              "privilege in order to create or update Extended Properties")
          }
        }
        implicit val rc: RequestContext = RequestContext(request.orgInfo.token, itemId)
        // Only tables reusing existing ones need their IDs looked up; new tables do not exist yet.
        val assocTableNames = addExistingTables.map(t => t.tableName) ++ addAndUpdateExistingTables.map(t => t.tableName)
        for {
          // When there is nothing to look up, the lookup query is skipped.
          externalTableIdMap <- if(assocTableNames.nonEmpty) configDB.getTableIdsForTableNames(assocTableNames)
          else Future.successful(Map.empty[String, String])
          defaultPriorityRank <- priorityUtil.getRankFromName(template.defaultPriorityName)
          dsTemplate = template.asDataStoreJobTemplate(jobTemplateId, defaultPriorityRank = defaultPriorityRank,
            getUniqueId = stringUtils.uniqueId, tableIdMap = externalTableIdMap,
            defaultFinalStatus = template.defaultFinalStatus, defaultStatus = template.defaultStatus,
            defaultJobName = Some(defaultJobName))
          // Unlike on update, creation does not allow an extended property table to pass
          // validation without associated job templates.
          _ = validateJobTemplate(dsTemplate, allowUpdateWithoutAssociation = false)
          id <- configDB.createJobTemplates(dsTemplate, checkIdIsUnique)
        } yield {
          val idObj = Json.toJson(id)
          Ok(JsObject(Seq(("jobTemplateId", idObj))))
        }
      }

  /**
    * Shares a job template with the specified groups
    * @param jobTemplateId  The ID of the job template to share
    * @return  A future result containing JSON indicating the outcome of the operation
    *          An invalid argument exception is thrown if groupIds is not specified in the request
    */
  def shareJobTemplate(jobTemplateId: String, itemId: String, qToken: Option[String]): Action[JsValue] = {
    shareWorkflowItem(jobTemplateId, ItemType.JobTemplate, AdminAny, itemId, qToken)
  }

  /**
    * Gets the groups that a job template is shared with
    * @param jobTemplateId  The ID of the job template
    * @return  A future result containing JSON with an array of group IDs
    *          An empty array is returned if the template is not shared with any groups
    */
  def getJobTemplateShareDetails(jobTemplateId: String, itemId: String, qToken: Option[String]): Action[AnyContent] =
    getWorkflowItemShareDetails(jobTemplateId, ItemType.JobTemplate, AdminAny, itemId, qToken)

  /**
    * Shares a workflow item with the specified groups
    * @param workflowItemId  The ID of the workflow item to share
    * @param itemType        The type of the workflow item (job template)
    * @return  A future result containing JSON indicating the outcome of the operation
    */
  private def shareWorkflowItem(workflowItemId: String, itemType: ItemType, privs: Seq[String],
                                itemId: String, qToken: Option[String]): Action[JsValue] =
    actionFactory.AuthorizedAction(qToken, itemId)
      .andThen(actionFactory.PrivilegedActionMatchAny(privs))
      .andThen(actionFactory.RestrictedUTAction(UserLevel.Level2))
      .async(parse.customJsonParser) { request =>
        // A missing groupIds field is rejected here. A value that is not an array of strings is
        // rejected by the validator below.
        val maybeGroupIds = (request.body \ "groupIds").toOption
        val groupIdsValue = maybeGroupIds.getOrElse {
          throw new InvalidArgumentException("Group IDs were not specified in the request")
        }
        val groupIds = JsResultValidator[Seq[String]](groupIdsValue.validate[Seq[String]]).handleJsError
        implicit val rc: RequestContext = RequestContext(request.orgInfo.token, itemId)
        for {
          _ <- sharingManager.shareWorkflowItem(workflowItemId, itemType, groupIds)
        } yield Ok(Json.obj("success" -> true))
    }

  /**
    * Gets the groups that a workflow item is shared with
    * @param workflowItemId The ID of the workflow item
    * @param itemType       The type of the workflow item (job template)
    * @return  A future result containing JSON with an array of group IDs
    */
  private def getWorkflowItemShareDetails(workflowItemId: String, itemType: ItemType,
                                          privs: Seq[String], itemId: String,
                                          qToken: Option[String]): Action[AnyContent] =
    actionFactory.AuthorizedAction(qToken, itemId)
      .andThen(actionFactory.PrivilegedActionMatchAny(privs))
      .andThen(actionFactory.RestrictedUTAction(UserLevel.Level2))
      .async { request =>
        implicit val rc: RequestContext = RequestContext(request.orgInfo.token, itemId)
        configDB.getShareDetails(workflowItemId, itemType) map  { ids =>
          Ok(Json.obj("groupIds" -> ids))
        }
    }

  /**
    * Update job template
    * @param jobTemplateId  The ID of the job template
    * @return  A future result containing JSON indicating if the update was successful
    *          An invalid argument exception is thrown if the job template name is invalid
    */
  def updateJobTemplate(jobTemplateId: String, itemId: String, qToken: Option[String]): Action[JsValue] =
    actionFactory.AuthorizedAction(qToken, itemId)
      .andThen(actionFactory.PrivilegedActionMatchAny(AdminAny))
      .andThen(actionFactory.RestrictedUTAction(UserLevel.Level2))
      .async(parse.customJsonParser) { request =>
        val tempTemplate = JsResultValidator[JobTemplate](request.body.validate[JobTemplate]).handleJsError
        validateJobTemplate(tempTemplate)
        implicit val rc: RequestContext = RequestContext(request.orgInfo.token, itemId)
        val defaultJobName = tempTemplate.defaultJobName.getOrElse(jobTemplateJobName)
        // These are the top-level keys actually sent in the request body, kept apart from fields
        // that parsing fills with defaults.
        val includeFieldNames = request.body.as[JsObject].value.keys.toSet
        val tableNames = tempTemplate.extendedPropertyTableDefinitions.getOrElse(Seq()).map(t => t.tableName)
        for {
          // Unlike create, every named table is looked up, whatever its update type.
          tableIdMap <- if(tableNames.nonEmpty) configDB.getTableIdsForTableNames(tableNames)
          else Future.successful(Map.empty[String, String])
          defaultPriorityRank <- priorityUtil.getRankFromName(tempTemplate.defaultPriorityName)
          template = tempTemplate.asDataStoreJobTemplate(jobTemplateId, defaultPriorityRank = defaultPriorityRank,
            getUniqueId = stringUtils.uniqueId, tableIdMap = tableIdMap,
            defaultStatus = tempTemplate.defaultStatus, defaultFinalStatus = tempTemplate.defaultFinalStatus,
            defaultJobName = Some(defaultJobName))
          // This uses the default allowUpdateWithoutAssociation = true, which is less strict than
          // the check on create.
          _ = validateJobTemplate(template)
          // On update a missing publish privilege is passed on to the store rather than rejected
          // here, as it is on create.
          hasPublishPrivilege = request.orgInfo.user.privileges.contains(PortalPrivileges.publishFeatures)
          success <- configDB.updateJobTemplates(jobTemplateId, template, hasPublishPrivilege, includeFieldNames)
          // The cached entry is cleared only when the update succeeded.
          _ <- if(success) cacheApi.remove(ActivityManager.getCacheKey(rc.itemId, jobTemplateId))
                          else Future.successful(akka.Done)
        } yield Ok(Json.obj("success" -> success))
    }

  /**
    * Creates jobs from a job template, as a job template's automation does when its portal task runs
    * @param jobTemplateId  The ID of the job template
    * @return  A future result containing the ids of the new jobs
    *          A missing config item exception is returned if the job template is not found or not shared with the user
    */
  def createJobs(jobTemplateId: String, itemId: String, qToken: Option[String]): Action[JsValue] =
    actionFactory.AuthorizedAction(qToken, itemId)
      .andThen(actionFactory.PrivilegedAction(Seq(Privileges.JobCreate)))
      .andThen(actionFactory.RestrictedUTAction(UserLevel.Level11))
      .async(parse.customJsonParser) { request =>
        // Both are optional: one job, with the template's values.
        val numberOfJobs = JsResultValidator[Option[Int]](request.body.validate((__ \ "numberOfJobs").readNullable[Int])).handleJsError.getOrElse(1)
        val overrides = JsResultValidator[Option[JsObject]](request.body.validate((__ \ "overrides").readNullable[JsObject])).handleJsError.getOrElse(Json.obj())
        implicit val rc: RequestContext = RequestContext(request.orgInfo.token, itemId)
        for {
          _ <- sharingManager.validateAccess(ItemType.JobTemplate, jobTemplateId, request.orgInfo.user) map {
            case false => throw MissingConfigItemException(s"Job template $jobTemplateId was not found")
            case true => true
          }
          jobTemplate <- configDB.getJobTemplate(jobTemplateId)
          result <- jobCreator.createJobs(jobTemplate, numberOfJobs, overrides, request.orgInfo)
        } yield Ok(Json.toJson(result))
      }

  /**
    * Validates the properties of a job template request object
    * @param template The job template
    */
  def validateJobTemplate(template: JobTemplate): Unit = {
    // isBlank rejects null, empty and whitespace-only names.
    if(StringUtils.isBlank(template.jobTemplateName))
      throw new InvalidArgumentException("Job template name is invalid")
    // The Option is mapped only for its side effect. When no table definitions are given, nothing
    // is validated.
    template.extendedPropertyTableDefinitions.map(extPropTables =>
      extPropertiesUtils.validateFSTableDefinitions(extPropTables))
  }

  /**
    * Validates the properties of a datastore job template object
    * @param template                      The job template
    * @param allowUpdateWithoutAssociation A flag indicating if an extended property
    *                                      table should be excluded when associated
    *                                      job templates are not specified
    */
  def validateJobTemplate(template: DataStoreJobTemplate, allowUpdateWithoutAssociation: Boolean = true): Unit = {
    // The flag is passed through unchanged. Create passes false and update keeps the default of
    // true.
    template.extendedPropertyTableDefinitions.map(extPropTables =>
      extPropertiesUtils.validateTableDefinitions(extPropTables, allowUpdateWithoutAssociation))
  }

  /**
    * Gets table definitions containing a list of job templates that are associated with the table
    * @return A future result containing the table definitions as JSON
    *         An empty sequence is returned if no table definitions are found
    */
  def getTableDefinitions(itemId: String, qToken: Option[String]): Action[AnyContent] =
    actionFactory.AuthorizedAction(qToken, itemId)
      .andThen(actionFactory.PrivilegedActionMatchAny(AdminAny))
      .andThen(actionFactory.RestrictedUTAction(UserLevel.Level2))
      .async { request =>
        implicit val rc: RequestContext = new RequestContext(request.orgInfo.token, itemId)
        for {
          dsTableDefinitions <- configDB.getTableDefinitions
          tableDefinitions = dsTableDefinitions map { x =>
            val restTableDefinition: ExtendedPropertyTableDefinition = x._1.asExtendedPropertyTableDefinition()
            // Each entry pairs a stored table definition with its associated job templates. Those
            // templates are added to the JSON and tableOrder is removed from it.
            val json: JsObject = Json.toJson(restTableDefinition).as[JsObject]
            (json + ("jobTemplates" -> Json.toJson(x._2))) - "tableOrder"
          }
        } yield Ok(Json.obj("tableDefinitions" -> tableDefinitions))
      }


  /**
    * Get the automations associated with a job template
    *
    * @param jobTemplateId Job template id
    * @param itemId        Feature service item id (for validation of admin status)
    * @return Json automations response
    */
  def getJobTemplateAutomations(jobTemplateId: String, itemId: String, qToken: Option[String]): Action[AnyContent] = {
    (actionFactory.AuthorizedAction(qToken, itemId) andThen actionFactory.PrivilegedActionMatchAny(Privileges.AdminAny) andThen
      actionFactory.RestrictedUTAction(UserLevel.Level2) andThen actionFactory.RestrictedAdvancedLicense).async {
      implicit request: AuthorizedRequest[AnyContent] =>
        implicit val ctx: RequestContext = RequestContext(request.orgInfo.token, itemId)

        for {
          hasAccess <- sharingManager.validateAccess(ItemType.JobTemplate, jobTemplateId, request.orgInfo.user)
          // Failing inside the for-comprehension fails the returned future, so a template the user
          // cannot access is reported exactly like one that does not exist.
          _ = if (!hasAccess) throw MissingConfigItemException(s"Job template $jobTemplateId was not found")
          dsAutomations: Seq[DataStoreAutomation] <- configDB.getJobTemplateAutomations(jobTemplateId)
        } yield Ok(Json.obj("automations" -> dsAutomations.map(_.asRestAutomation)))
    }
  }

  def getJobTemplateAutomationDetails(jobTemplateId: String, automationId: String, itemId: String, qToken: Option[String]): Action[AnyContent] = {
    (actionFactory.AuthorizedAction(qToken, itemId) andThen actionFactory.PrivilegedActionMatchAny(Privileges.AdminAny) andThen
      actionFactory.RestrictedUTAction(UserLevel.Level2) andThen actionFactory.RestrictedAdvancedLicense).async {
      implicit request: AuthorizedRequest[AnyContent] =>
        implicit val ctx: RequestContext = RequestContext(request.orgInfo.token, itemId)

        for {
          hasAccess <- sharingManager.validateAccess(ItemType.JobTemplate, jobTemplateId, request.orgInfo.user)
          _ = if (!hasAccess) throw MissingConfigItemException(s"Job template $jobTemplateId was not found")
          dsAutomation <- configDB.getJobTemplateAutomationById(jobTemplateId, automationId)
          (enabled, schedule) <- taskScheduler.getAutomationScheduleTask(dsAutomation.createdBy, dsAutomation.associatedId)
        } yield {
          // The schedule goes into the response as a JSON string, not as a nested object.
          val schedString = Json.toJson(schedule).toString()
          logger.trace(s"ScheduleString : $schedString")
          val details = AutomationDetails(dsAutomation.automationId, dsAutomation.automationName, dsAutomation.automationType,
            dsAutomation.createdBy, enabled, schedString)
          Ok(Json.toJson(details))
        }
    }
  }

  /**
    * Update one or more job template automations
    * There are three types of updates that can be made in any single request:
    * - delete existing job template automations
    * - update the name and/or schedule of existing job template automations
    * - create job template automations for existing job templates
    *
    * @param jobTemplateId Item id of the existing job template
    * @param itemId        Item id of the feature layer as validation of admin privileges
    * @return [[Result]] Http result
    */
  def updateJobTemplateAutomations(jobTemplateId: String, itemId: String, qToken: Option[String]): Action[JsValue] = {
    (actionFactory.AuthorizedAction(qToken, itemId) andThen actionFactory.PrivilegedActionMatchAny(Privileges.AdminAny) andThen
      actionFactory.RestrictedUTAction(UserLevel.Level2) andThen actionFactory.RestrictedAdvancedLicense).async(CustomBodyParser(parse).customJsonParser) {
      implicit request: AuthorizedRequest[JsValue] =>
        val requestBody = JsResultValidator[AutomationRequestBody](request.body.validate[AutomationRequestBody]).handleJsError
        // A missing adds, updates or deletes array is treated as empty.
        val adds = requestBody.adds.getOrElse(Seq())
        val updates = requestBody.updates.getOrElse(Seq())
        val deletes = requestBody.deletes.getOrElse(Seq())

        // Possible to have no updates
        if (adds.isEmpty && updates.isEmpty && deletes.isEmpty) {
          Future.successful(Ok(Json.obj("success" -> true)))
        }
        else {
          val updateIds = updates.map(_.automationId)
          // Deletes and updates are fetched in one store call. Ids that appear in both lists are
          // looked up once.
          val automationIds = deletes ++ updateIds
          val currentUser = request.orgInfo.user.username
          implicit val ctx: RequestContext = RequestContext(request.orgInfo.token, itemId)

          for {
            hasAccess <- sharingManager.validateAccess(ItemType.JobTemplate, jobTemplateId, request.orgInfo.user)
            _ = if (!hasAccess) throw MissingConfigItemException(s"Job template $jobTemplateId was not found")

            // Retrieve existing automations from datastore if there are deletes/updates
            existingAutomations: Seq[DataStoreAutomation] <- {
              if (automationIds.nonEmpty)
                configDB.getJobTemplateAutomationsById(jobTemplateId, automationIds)
              else
                Future.successful(Seq())
            }
            // Keyed by automationId. Requested ids absent from this map are the ones counted as
            // invalid below.
            automationMap = existingAutomations.map(a => a.automationId -> a).toMap

            // Validate that all deletes correspond to existing automations
            (validDeletes, invalidDeletes) = deletes.map(id => automationMap.get(id).map(a => id -> a)).partition(_.isDefined)
            tasksToDelete = validDeletes.flatten

            // Delete existing automation schedules/tasks if there are any
            (deleteSuccess, deletePartial) <- {
              // With nothing valid to delete, this step reports success with no partial flag.
              if (tasksToDelete.nonEmpty) deleteSchedules(jobTemplateId, tasksToDelete, request.orgInfo.user)
              else Future.successful((true, false))
            }

            (validUpdates, invalidUpdates) = updates.map(item => automationMap.get(item.automationId).map(a => item -> a)).partition(_.isDefined)
            tasksToUpdate = validUpdates.flatten

            // Attempt to apply updates to any existing automations that were specified
            (updateSuccess, updatePartial) <- updateSchedules(jobTemplateId, tasksToUpdate)

            // Attempt to add new schedules not associated with an existing automation
            addResults <- addSchedules(jobTemplateId, adds, currentUser)
          } yield {
            // A request that names deletes fails this check when none of its ids exist, when any
            // id is unknown, or when deleteSchedules reports anything short of full success.
            val deleteAllSuccess = if (deletes.nonEmpty) tasksToDelete.nonEmpty && invalidDeletes.isEmpty && deleteSuccess else true
            val updateAllSuccess = if (updates.nonEmpty) tasksToUpdate.nonEmpty && invalidUpdates.isEmpty && updateSuccess else true
            val addSuccess = if (adds.nonEmpty) addResults.forall(r => r.isDefined) else true
            val allSuccess = deleteAllSuccess && updateAllSuccess && addSuccess

            // This is true when any delete, update or add took effect. Together with allSuccess it
            // chooses between a full success, a partial-success body and the exception below.
            val partialSuccess = (tasksToDelete.nonEmpty && (deleteSuccess || deletePartial)) ||
              (tasksToUpdate.nonEmpty && (updateSuccess || updatePartial)) ||
              addResults.exists(r => r.isDefined)

            // The request fails only when nothing at all was applied.
            if (!allSuccess && !partialSuccess) throw new WorkflowException("Unable to apply any automation updates")

            // If one or more automations were updated, check for partial success to indicate that only some changes were applied
            val tempResult = Json.toJson(
              if (allSuccess) SuccessResponse(success = true)
              else if (partialSuccess) SuccessResponse(success = false, message = Some("Not all automations were updated"))
              else SuccessResponse(success = false)).as[JsObject]

            // Add id array to response if any adds were requested
            val result = if (addResults.nonEmpty) {
              // One entry per add result, in the same order, with null where an add produced no
              // id.
              val idJson = addResults.map {
                case Some(x) => JsString(x)
                case None => JsNull
              }
              tempResult ++ Json.obj("automationIds" -> idJson)
            } else tempResult

            Ok(Json.toJson(result))
          }
        }
    }
  }

  /**
    * Delete an existing schedule task with the task scheduler, then delete its associated row in the AUTOMATIONS table
    * As long as one schedule is successfully deleted then this is not considered a failure.
    *
    * @param jobTemplateId The item id of the job template
    * @param deletes       Automation ids paired with their datastore automations
    * @param currentUser   Requesting user
    * @param ctx           Request context
    * @return Success (no failures occurred), Partial (some automations were deleted)
    */
  private def deleteSchedules(jobTemplateId: String, deletes: Seq[(String, DataStoreAutomation)], currentUser: esri.workflow.models.portal.User)
                             (implicit ctx: RequestContext): Future[(Boolean, Boolean)] = {

    // Helper function for deleting logic
    def deleteSchedule(automationId: String, taskId: String, createdBy: String)(implicit ctx: RequestContext): Future[Boolean] = {
      // Deleting the task counts as success. On failure, only the task's creator gets a second
      // check.
      taskScheduler.deleteTask(createdBy, taskId).map(_ => true).recoverWith {
        case ex =>
          logger.warn(s"Failed to delete task for $automationId", ex)
          if (currentUser.usernameEquals(createdBy)) {
            // A task that can no longer be read counts as deleted
            logger.debug("Task failed to delete, checking if it still exists...")
            // If the task can still be read, the delete really failed. If the read fails, the task
            // is treated as gone and the delete counts as done.
            taskScheduler.getAutomationScheduleTask(createdBy, taskId)
              .map(_ => false)
              .recover {
                case _ =>
                  logger.trace("Task no longer exists, treat as successfully deleted")
                  true
              }
          }
          else Future.successful(false)
      }
    }

    // Attempt to delete each task
    for {
      // Each result is paired with its automation id so that successes can be split from failures.
      deleteResults <- seqFutures(deletes)(taskInfo => deleteSchedule(taskInfo._1, taskInfo._2.associatedId, taskInfo._2.createdBy).map(result => taskInfo._1 -> result))
      (deleteSuccess, deleteFailed) = deleteResults.partition(_._2)
      // Rows are removed only for tasks that were removed from the scheduler. Failed tasks keep
      // their rows.
      automationIdsToDelete = deleteSuccess.map(_._1) // Only delete successfully removed tasks from AUTOMATIONS table
      // A table failure is turned into false rather than a failed future. The scheduler deletions
      // stand, and the pair below becomes (false, false).
      tableUpdateResults <- if (automationIdsToDelete.nonEmpty) configDB.deleteJobTemplateAutomations(jobTemplateId, automationIdsToDelete).recover {
        case ex =>
          // Log error and continue
          logger.error("Error trying to update AUTOMATIONS table.", ex)
          false
      } else Future.successful(true)
    } yield {
      if (deleteSuccess.isEmpty) logger.error("Unable to delete any schedules.")
      if (deleteSuccess.nonEmpty && deleteFailed.nonEmpty) logger.error("Unable to delete all schedules.")
      if (!tableUpdateResults) logger.error(s"Unable to delete automation Ids from table: ${deletes.map(_._1).mkString(", ")}")

      // Example: three deletes where two tasks are removed and the table update works gives
      // (false, true). If all three are removed but the table fails, it gives (false, false).
      val deleteResult = deleteSuccess.nonEmpty && deleteFailed.isEmpty && tableUpdateResults
      val partialSuccess = deleteSuccess.nonEmpty && deleteFailed.nonEmpty && tableUpdateResults
      (deleteResult, partialSuccess)
    }
  }

  /**
    * Update automation schedule details and state with the task scheduler, then update automation names in AUTOMATIONS table if needed
    * As long as one update is successful, this is not considered a failure.
    *
    * @param jobTemplateId The item id of the job template
    * @param updates       List of automations for update
    * @param ctx           Request context
    * @return Success (all updates applied), Partial (some updates applied)
    */
  private def updateSchedules(jobTemplateId: String, updates: Seq[(AutomationUpdate, DataStoreAutomation)])(implicit ctx: RequestContext) = {
    // Get list of detail updates and attempt to apply them
    val (scheduleChanges, invalidSchedules) = updates.filter(_._1.details.isDefined).map {
      updateItem =>
        updateItem._1.details.flatMap {
          scheduleStr =>
            // Try to parse the string into a valid Schedule object
            val scheduleInfo = Try(Json.parse(scheduleStr)).toOption.flatMap(_.asOpt[AutomationSchedule]).flatMap {
              schedule =>
                if (AutomationSchedule.validate(schedule).isLeft) None
                else Some((schedule, updateItem._2))
            }
            if (scheduleInfo.isEmpty) logger.warn(s"Invalid automation schedule for automationId=${updateItem._1.automationId}, schedule=$scheduleStr")
            scheduleInfo
        }
    }.partition(_.isDefined)

    for {
      allScheduleChangesResults <- seqFutures(scheduleChanges.flatten) { schedule =>
        taskScheduler.updateJobCreationTask(jobTemplateId, schedule._1, schedule._2).map(_ => true).recover {
          case ex =>
            logger.warn(s"Failed to update task for ${schedule._2.automationId}", ex)
            false
        }
      }

      // Next get list of state updates and attempt to apply them
      stateChanges = updates.flatMap(x => x._1.enabled.map(isEnabled => isEnabled -> x._2))
      allStateChangeResults <- seqFutures(stateChanges) { stateChange =>
        val enable = stateChange._1
        val dsAutomation = stateChange._2
        taskScheduler.updateTaskState(dsAutomation.createdBy, dsAutomation.associatedId, enable).map {
          _ => true
        }.recover {
          case ex =>
            logger.warn(s"Failed to enable task for automation id ${dsAutomation.associatedId}", ex)
            false
        }
      }

      // If an automationName was provided, update the stored automation names
      updatedNames = updates.flatMap(x => x._1.automationName.map(newName => x._1.automationId -> newName)).toMap
      tableUpdateResults <- if (updatedNames.nonEmpty) configDB.updateJobTemplateAutomationNames(jobTemplateId, updatedNames).recover {
        case ex =>
          logger.warn(s"Unable to update automation names: ${updatedNames.map(_._1).mkString(", ")}", ex)
          false
      } else Future.successful(true)
    } yield {
      // Full success needs every schedule and state call to succeed, the name update to succeed,
      // and no schedule string to be rejected.
      val success = tableUpdateResults && allScheduleChangesResults.forall(s => s) && allStateChangeResults.forall(s => s) && invalidSchedules.isEmpty

      val partialSuccess = (updatedNames.nonEmpty && tableUpdateResults) || allScheduleChangesResults.exists(s => s) || allStateChangeResults.exists(s => s)
      (success, partialSuccess)
    }
  }

  /**
    * Handles web requests for managing diagrams.
    */

  /**
    * Add automation schedules for a job template
    * @param jobTemplateId the job template id
    * @param adds the schedules to add
    * @param username the current user
    * @param ctx an implicit request context
    * @return the automation id for each schedule, None where it could not be added
    */
  private def addSchedules(jobTemplateId: String, adds: Seq[AutomationAdd], username: String)(implicit ctx: RequestContext): Future[Seq[Option[String]]] = {
    // An empty input returns at once, with no scheduler or table calls.
    if (adds.isEmpty)
      return Future.successful(Seq())

    //Avoid validating job schedule multiple times
    val addList = adds.map(item => {
      // Each schedule is parsed and validated once here. Malformed or invalid details give None,
      // which skips scheduling and yields None in the result. Json.parse throws on text that is
      // not JSON at all.
      val maybeSchedule = Json.parse(item.details)
        .asOpt[AutomationSchedule].flatMap(s => if (AutomationSchedule.validate(s).isLeft) None else Some(s))
      (item, maybeSchedule)
    })
    for {
      //Add tasks to scheduler
      addResults <- FutureHelpers.seqFutures(addList)(item =>
        if (item._2.isEmpty)
          Future.successful((item._1, Option.empty[String]))
        else {
          // This branch only runs when a schedule is present, so the getOrElse fallback is not
          // reached.
          val schedule = item._2.getOrElse(throw InvalidArgumentException(s"Invalid automation schedule for ${item._1.automationName}"))
          taskScheduler.scheduleJobCreationTask(username, jobTemplateId, schedule)(ctx)
            .map(taskId => (item._1, Some(taskId)))
            .recover {
              //Recover on rest failure
              case ex: InvalidArgumentException => throw ex
              // An InvalidArgumentException fails the whole batch. Any other scheduler failure
              // only marks this item as None so the remaining items still run.
              case ex: Throwable =>
                logger.warn(s"Failed to create task ${item._1}", ex)
                (item._1, Option.empty[String])
            }
        })

      (addSuccess, addFailure) = addResults.partition(_._2.isDefined)
      _ = {
        if (addSuccess.isEmpty)
          logger.warn(s"Unable to add any tasks for job template $jobTemplateId")
        else if (addFailure.nonEmpty)
          logger.warn(s"Unable to add tasks ${addFailure.map(_._1.automationName).mkString(", ")} for job template $jobTemplateId")
      }
      // Only tasks that were actually scheduled can be disabled. Failed adds carry no task id.
      disabledTasks = addSuccess.filterNot(_._1.enabled)

      //Mark disabled tasks as disabled
      _ <- {
        // Pairs each scheduler task id with its request so failures can be logged by automation
        // name.
        val stageTasks: Seq[(String, AutomationAdd)] = disabledTasks.flatMap(t => t._2.map(taskId => (taskId, t._1)))
        FutureHelpers.seqFutures(stageTasks)(task =>
          taskScheduler.updateTaskState(username, task._1, false)(ctx)
            .map(_ => (task, true))
            .recover {
              //Recover on rest failure
              case ex: Throwable =>
                // A failed disable is only logged. The task stays scheduled and enabled, and it is
                // still written to the automation table.
                logger.warn(s"Failed to update task ${task._2.automationName}", ex)
                (task, false)
            })
      }

      //Add new tasks to automation table
      dsAutomations = {
        val dsAutomations = addSuccess.flatMap(x => x._2.map(associatedId =>
          DataStoreAutomation(stringUtils.uniqueId(), x._1.automationName, x._1.automationType, jobTemplateId, associatedId, username)))
        logger.trace(s"Updating automation table with $dsAutomations")
        dsAutomations
      }

      // failures holds the records the table did not accept. The DB call is skipped when nothing
      // was scheduled.
      failures <- if (dsAutomations.nonEmpty) configDB.addJobTemplateAutomations(dsAutomations, ctx) else Future.successful(Seq())

      //Attempt to remove tasks that could not be added to automation table
      _ <- FutureHelpers.seqFutures(failures)(failed => {
        logger.warn(s"Failed to write task to automation table, attempting to remove task: ${failed.automationName}")
        // This rolls back the scheduled task for a failed table write. A failed delete is logged
        // and swallowed, so the task can remain in the scheduler.
        taskScheduler.deleteTask(username, failed.associatedId)(ctx).recover {
          case ex: Throwable =>
            logger.warn(s"Failed to delete task ${failed.associatedId}", ex)
            Done
        }
      })
    } yield {
      // The result keeps the order of adds, and each entry is the generated automation id, not the
      // scheduler task id. For example, with adds A, B and C where B's schedule is invalid and C
      // fails the table write, the result is Seq(Some(automationA), None, None).
      val failureIds =  failures.map(_.associatedId)
      val successMap = dsAutomations.filterNot(x => failureIds.contains(x.associatedId)).map(x => x.associatedId -> x.automationId).toMap
      addResults.map(x => x._2.flatMap(taskId => successMap.get(taskId)))
    }
  }

  /**
    * Get diagrams, only returning latest version
    * @param itemId the workflow manager item info
    * @param qToken an optional token if not passed in header
    * @return a [[play.api.mvc.Action]] that generates a response with a `diagrams` array of diagrams.
    */
  def getDiagrams(itemId: String, qToken: Option[String]) = actionFactory.AuthorizedAction(qToken, itemId).async { implicit request =>
    configDB.getDiagramDescriptions(new RequestContext(request.orgInfo.token, itemId))
      .map(diagrams => {
        val diagramItems = diagrams.groupBy(_.diagramId).map(x => {
          // Drafts are stored as version -1, so any published version wins over a draft. A diagram
          // with only a draft is listed by its draft. On equal versions the later element is kept.
          val latestDiagram = x._2.reduceLeft((e1, e2) => if (e1.diagramVersion > e2.diagramVersion) e1 else e2)
          latestDiagram.asRestWorkflowDiagramDescription()
        })
        // The diagrams come from a Map, so their order is not defined.
        Ok(Json.obj("diagrams" -> diagramItems))
      })
  }

  /**
    * Get diagram definition for given version
    * @param diagramId the diagram id
    * @param diagramVersion the diagram version
    * @param itemId the workflow manager item info
    * @param qToken an optional token if not passed in header
    * @return a [[play.api.mvc.Action]] that generates a response with a copy of the diagram definition.
    */
  def getDiagramByVersion(diagramId: String, diagramVersion: String, itemId: String, qToken: Option[String]) = actionFactory.AuthorizedAction(qToken, itemId).async { implicit request =>
    //Validate diagram version
    val result = Try[Int](diagramVersion.toInt)
    // A non-integer version is rejected before any DB call.
    if (result.isFailure)
      throw new InvalidArgumentException(s"Diagram version $diagramVersion is invalid")

    // get cannot fail here because the failure case has already thrown.
    val version = result.toOption.get
    configDB.getDiagram(diagramId, version, new RequestContext(request.orgInfo.token, itemId))
      .map(dsDiagram => {
        // Steps are stored encoded (see createDiagram), so they are decoded before they are
        // serialized to REST JSON.
        val decodedSteps = diagramUtils.safeDecodeSteps(dsDiagram.diagramDetails.steps)
        (dsDiagram, decodedSteps, dsDiagram.copy(diagramDetails = dsDiagram.diagramDetails.copy(steps = decodedSteps)))
      })
      .map(x => Ok(DataStoreWorkflowDiagram.toRestJson(x._3)))
  }

  /**
    * Get diagram definitions for given diagram.
    * @param diagramId the diagram id
    * @param itemId the workflow manager item info
    * @param qToken an optional token if not passed in header
    * @return a [[play.api.mvc.Action]] that generates a response with a copy of the diagram definition.
    */
  def getDiagram(diagramId: String, itemId: String, qToken: Option[String]) = actionFactory.AuthorizedAction(qToken, itemId).async { implicit request =>
    configDB.getDiagram(diagramId, new RequestContext(request.orgInfo.token, itemId))
      .map(dsDiagram => {
        // Steps are decoded here for the same reason as in getDiagramByVersion.
        val decodedSteps = diagramUtils.safeDecodeSteps(dsDiagram.diagramDetails.steps)
        (dsDiagram, decodedSteps, dsDiagram.copy(diagramDetails = dsDiagram.diagramDetails.copy(steps = decodedSteps)))
      })
      .map(x => Ok(DataStoreWorkflowDiagram.toRestJson(x._3)))
  }

  /**
    * Recursively check for duplicate source names.
    * @param sourceNames the found source names
    * @param sources the data sources to check
    */
  @scala.annotation.tailrec
  final def recursiveNameCheck(sourceNames: Seq[String], sources: List[DataSource]): Unit = {
    // The recursion ends with no error once every source has been checked. An empty list passes.
    if (sources.isEmpty) return
    val source = sources.head
    // Names are compared in upper case, so "Parcels" and "PARCELS" count as duplicates.
    val sourceName: String = source.name.toUpperCase()
    if (sourceNames.contains(sourceName))
      throw new InvalidArgumentException("Data Sources contain duplicate source names")
    recursiveNameCheck(sourceNames ++ Seq(sourceName), sources.drop(1))
  }

  /**
    * Create a new diagram using the provided definition
    * @param itemId the workflow manager item info
    * @param qToken an optional token if not passed in header
    * @return a [[play.api.mvc.Action]] that generates a response with the id of the newly created diagram
    * @throws InvalidArgumentException If the diagram is formatted incorrectly, is missing some required information or contains duplicate data sources.
    */
  def createDiagram(itemId: String, qToken: Option[String]) = actionFactory.AuthorizedAction(qToken, itemId)
    .andThen(actionFactory.PrivilegedActionMatchAny(WorkflowConstants.Privileges.AdminAny))
    .andThen(actionFactory.RestrictedUTAction(UserLevel.Level2))
    .async(parse.customJsonParser(ec, mat)) { implicit request =>
      //Validate format
      val diagram = request.body.validate[WorkflowDiagram] handleJsError

      //Check diagram name
      if (StringUtils.isBlank(diagram.diagramName))
        throw new InvalidArgumentException("Diagram name is invalid")

      //Create diagram id
      val diagramVersion = if (diagram.active) 1 else -1
      // A caller-supplied id must have exactly EXPECTED_ID_LENGTH characters and is checked for
      // uniqueness by createDiagram. Generated ids skip that check. Inactive diagrams are created
      // as the -1 draft, active ones as version 1.
      val (diagramId: String, checkIdIsUnique: Boolean) = diagram.diagramId match {
        case Some(id) if id.length != WorkflowConstants.EXPECTED_ID_LENGTH =>
          throw InvalidArgumentException(s"Diagram id expected to be ${WorkflowConstants.EXPECTED_ID_LENGTH} characters")
        case Some(id) => (id, true)
        case None => (stringUtils.uniqueId(), false)
      }

      //Verify workflow info
      val firstStep = validateDiagram(diagram)

      //Encode steps before saving
      val encodedSteps = diagramUtils.safeEncodeSteps(diagram.steps.toSet)

      //Write workflow to DB
      val esDiagram = DataStoreWorkflowDiagram(diagramId, diagramVersion, diagram.diagramName, diagram.description,
        DiagramDetails(firstStep._1, firstStep._2, encodedSteps, diagram.dataSources.toSet, diagram.annotations,  diagram.displayGrid))

      configDB.createDiagram(esDiagram, checkIdIsUnique, new RequestContext(request.orgInfo.token, itemId))
        .map(newId => Ok(Json.obj("diagramId" -> newId)))
    }

  /**
    * Update a given diagram, deleting an existing draft of it if requested.
    * @param diagramId the diagram id
    * @param itemId the workflow manager item info
    * @param qToken an optional token if not passed in header
    * @return a [[play.api.mvc.Action]] that generates a response with details if the diagram was updated
    * @throws esri.workflow.exceptions.InvalidArgumentException If the diagram is formatted incorrectly or is missing some required information
    * @throws esri.workflow.exceptions.InvalidDiagramException If the diagram was not found.
    */
  def updateDiagram(diagramId: String, itemId: String, qToken: Option[String]) = actionFactory.AuthorizedAction(qToken, itemId)
    .andThen(actionFactory.PrivilegedActionMatchAny(WorkflowConstants.Privileges.AdminAny))
    .andThen(actionFactory.RestrictedUTAction(UserLevel.Level2))
    .async(parse.customJsonParser(ec, mat)) { implicit request =>
      //Validate format
      val diagram = (request.body \ "diagram").validate[WorkflowDiagram] handleJsError
      // A missing or non-boolean deleteDraft defaults to true.
      val deleteDraftOpt = (request.body \ "deleteDraft").validate[Boolean].asOpt.getOrElse(true)

      //Check diagram name
      if (StringUtils.isBlank(diagram.diagramName))
        throw new InvalidArgumentException("Diagram name is invalid")

      val active = diagram.active
      // This is the same as !active || deleteDraftOpt: an inactive save always deletes the draft,
      // and an active save does so unless deleteDraft is false.
      val deleteDraft = !active || (active && deleteDraftOpt)

      //Verify workflow info
      val firstStep = validateDiagram(diagram)

      //Encode steps before saving
      val encodedSteps = diagramUtils.safeEncodeSteps(diagram.steps.toSet)

      implicit val ctx: RequestContext = new RequestContext(request.orgInfo.token, itemId)

      for {
        diagramMatches <- configDB.getDiagramVersionIds(diagramId, None, ctx)

        // A throw here fails the returned future, so no write happens for an unknown diagram.
        latestDiagramVersion = if (diagramMatches.isEmpty)
          throw new InvalidDiagramException(s"Diagram $diagramId was not found")
        else {
          // This takes the highest version of any kind. It is -1 only when the draft is the sole
          // version.
          diagramMatches.values.toList.sortWith(_ > _).head
        }
        // Version -1 is the draft. Latest 3 saved active gives 4, and latest 3 saved inactive
        // gives -1. When only a draft exists, saving active gives 1 and saving inactive keeps -1.
        newDiagramVersion = latestDiagramVersion match {
          case -1 if active => 1
          case -1 => -1
          case id if active => id + 1
          case _ => -1
        }

        _ = logger.debug(s"UpdateDiagram latestDiagramVersion=$latestDiagramVersion, active=$active, newDiagramVersion=$newDiagramVersion, deleteDraft=$deleteDraft")

        //Find an existing draft of the diagram
        diagramDraftMatch <- configDB.getDiagramVersionIds(diagramId, Some(-1), ctx)
        // The draft's guid is read before updateDiagram writes, so any later delete targets the
        // record found here.
        draftDiagramGuid = diagramDraftMatch.headOption.map(_._1)

        //Write workflow to DB
        esDiagram = DataStoreWorkflowDiagram(diagramId, newDiagramVersion, diagram.diagramName, diagram.description,
          DiagramDetails(firstStep._1, firstStep._2, encodedSteps, diagram.dataSources.toSet, diagram.annotations, diagram.displayGrid))
        success <- configDB.updateDiagram(esDiagram, ctx)

        // The draft delete is not awaited. The response is sent regardless, and a false result is
        // only logged.
        _ = if (success && deleteDraft) {
          //Delete draft if it exists
          logger.debug(s"Deleting diagram $draftDiagramGuid")
          if (draftDiagramGuid.isDefined)
            configDB.deleteDiagramByOID(draftDiagramGuid.get, new RequestContext(request.orgInfo.token, itemId)) map {
              case false => logger.warn(s"Diagram draft $diagramId (guid=$draftDiagramGuid)  was not deleted")
              case _ =>
            }
        }

      } yield {
        Ok(Json.obj("success" -> success))
      }
  }

  /**
    * Validates data sources and steps in a diagram.
    * @param diagram the diagram to check
    * @return the first step info
    * @throws esri.workflow.exceptions.InvalidArgumentException If the diagram is formatted incorrectly or is missing some required information or contains duplicate data sources.
    */
  private def validateDiagram(diagram: WorkflowDiagram): (String, String) = {
    // The first step is derived from the set of steps, so duplicate steps do not affect it.
    val firstStep: (String, String) = DiagramUtils.getFirstStepInfo(diagram.steps.toSet)
    // Only active diagrams require a first step. Drafts may be saved with blank first-step values.
    if (diagram.active && (StringUtils.isBlank(firstStep._1) || StringUtils.isBlank(firstStep._2)))
      throw new InvalidArgumentException("Diagram does not have a valid first step")

    //Perform validation on steps before saving
    diagram.steps.foreach(step => {
      val result = Step.validate(step)
      if (result.isLeft)
        // The first invalid step aborts the whole save. left.get only runs after isLeft.
        throw new InvalidArgumentException(result.left.get)
    })

    //Perform validation on data sources before saving
    recursiveNameCheck(Seq(), diagram.dataSources)

    firstStep
  }

  /**
    * Delete a given diagram by version.
    * @param diagramId the diagram id
    * @param diagramVersion the diagram version
    * @param itemId the workflow manager item info
    * @param qToken an optional token if not passed in header
    * @return a [[play.api.mvc.Action]] that generates a response with a boolean success field.
    * @throws esri.workflow.exceptions.InvalidDiagramException If the diagram/version does not exist.
    * @throws esri.workflow.exceptions.WorkflowException If the diagram cannot be deleted because it is in use by a job or job template
    */
  def deleteDiagramByVersion(diagramId: String, diagramVersion: String, itemId: String, qToken: Option[String]) = actionFactory.AuthorizedAction(qToken, itemId)
    .andThen(actionFactory.PrivilegedActionMatchAny(WorkflowConstants.Privileges.AdminAny))
    .andThen(actionFactory.RestrictedUTAction(UserLevel.Level2))
    .async { implicit request =>
      //Validate diagram version
      val result = Try[Int](diagramVersion.toInt)
      if (result.isFailure)
        throw new InvalidArgumentException(s"Diagram version $diagramVersion is invalid")

      val version = result.toOption.get
      deleteDiagramVersions(diagramId, Some(version))(new RequestContext(request.orgInfo.token, itemId))
          .map(success => Ok(Json.obj("success" -> success)))
  }

  /**
    * Delete all versions of a given diagram.
    * @param diagramId the diagram id
    * @param itemId the workflow manager item info
    * @param qToken an optional token if not passed in header
    * @return a [[play.api.mvc.Action]] that generates a response with a boolean success field.
    * @throws esri.workflow.exceptions.InvalidDiagramException If the diagram/version does not exist.
    * @throws esri.workflow.exceptions.WorkflowException If the diagram cannot be deleted because it is in use by a job or job template
    */
  def deleteDiagram(diagramId: String, itemId: String, qToken: Option[String]) = actionFactory.AuthorizedAction(qToken, itemId)
    .andThen(actionFactory.PrivilegedActionMatchAny(WorkflowConstants.Privileges.AdminAny))
    .andThen(actionFactory.RestrictedUTAction(UserLevel.Level2))
    .async { implicit request =>
      deleteDiagramVersions(diagramId, None)(new RequestContext(request.orgInfo.token, itemId))
          .map(success => Ok(Json.obj("success" -> success)))
  }

  /**
    * Delete a diagram by either deleting the specified version or by deleting all versions.
    * @param diagramId the diagram id
    * @param diagramVersion the diagram version to delete, if None all versions will be deleted
    * @param ctx an implicit request context
    * @return a future indicating success
    * @throws esri.workflow.exceptions.InvalidDiagramException If the diagram/version does not exist.
    * @throws esri.workflow.exceptions.WorkflowException If the diagram cannot be deleted because it is in use by a job or job template
    */
  def deleteDiagramVersions(diagramId: String, diagramVersion: Option[Int])(implicit ctx: RequestContext): Future[Boolean] = {
    // When diagramVersion is None, every version is checked and deleted, and the messages omit the
    // version.
    val hasVersion = diagramVersion.isDefined

    // Use by jobs is checked first, then use by job templates, and only then is anything deleted.
    // This method never yields false: a missing diagram or version fails with
    // InvalidDiagramException instead.
    for {
      diagramInUseByJobs <- configDB.diagramInUse(diagramId, diagramVersion, ctx)
      _ = if (diagramInUseByJobs)
        throw if (hasVersion)
          new WorkflowException(s"Diagram $diagramId with version ${diagramVersion.get} was not deleted, diagram used in jobs")
        else
          new WorkflowException(s"Diagram $diagramId was not deleted, diagram used in jobs")

      diagramInUseByJobTemplates <- configDB.diagramInUseJobTemplate(diagramId, diagramVersion, ctx)
      _ = if (diagramInUseByJobTemplates)
        throw if (hasVersion)
          new WorkflowException(s"Diagram $diagramId with version ${diagramVersion.get} was not deleted, diagram used in job templates")
        else
          new WorkflowException(s"Diagram $diagramId was not deleted, diagram used in job templates")

      success <- configDB.deleteDiagram(diagramId, diagramVersion, ctx)
      _ = if (!success)
        throw if (hasVersion)
          new InvalidDiagramException(s"Diagram $diagramId with version ${diagramVersion.get} was not found")
        else
          new InvalidDiagramException(s"Diagram $diagramId was not found")
    } yield true
  }


  def updateSettings(itemId: String, qToken: Option[String]) = actionFactory.AuthorizedAction(qToken, itemId)
    .andThen(actionFactory.PrivilegedActionMatchAny(Seq(Privileges.AdminAdvanced)))
    .andThen(actionFactory.RestrictedUTAction(UserLevel.Level2)).async(parse.customJsonParser) { implicit request =>

    val settings = DataStoreSettings.fromRestJson(request.body)
    configDB.updateSettings(settings, RequestContext(request.orgInfo.token, itemId)).map { successSeq =>
      // Every per-setting write must succeed for the request to report success. An empty result
      // sequence counts as success because forall on an empty sequence is true.
      val success = successSeq.forall(success => success)
      // The SMTP cache only needs clearing when at least one updated key matches the SMTP settings
      // pattern. Updates to other settings leave it alone.
      val hasSMTPKeys = settings.settings.exists(setting => smtpSettingPattern.matcher(setting.propName).matches())
      (successSeq, success, hasSMTPKeys)
    }.flatMap { case (successSeq, success, hasSMTPKeys) =>
      (if (success && hasSMTPKeys) {
        // The cached SMTP configuration is dropped only after all writes succeed, so the next read
        // reloads it. If any write failed, the cache is kept and the response reports success
        // false.
        cacheApi.remove(smtpCacheKey)
      } else {
        Future.successful(Done)
      }).map(_ => Ok(Json.obj("success" -> success)))
    }
  }

  def getSettings(itemId: String, qToken: Option[String]) = actionFactory.AuthorizedAction(qToken, itemId)
    .andThen(actionFactory.PrivilegedActionMatchAny(Seq(Privileges.AdminAdvanced)))
    .andThen(actionFactory.RestrictedUTAction(UserLevel.Level2)).async { implicit request =>
    configDB.getSettings(RequestContext(request.orgInfo.token, itemId)).map { settings =>
      // Settings without a value are left out of the response. Encrypted values are replaced with
      // a fixed mask, so the stored value is never returned.
      Ok(DataStoreSettings.toRestJson(settings.filter(_.value.isDefined).map(setting => {
        if (!setting.encrypted) {
          setting
        } else {
          setting.copy(value = Some("*****"))
        }
      })))
    }
  }

  def deleteSetting(itemId: String, settingToDelete: String, qToken: Option[String]) = actionFactory.AuthorizedAction(qToken, itemId)
    .andThen(actionFactory.PrivilegedActionMatchAny(Seq(Privileges.AdminAdvanced)))
    .andThen(actionFactory.RestrictedUTAction(UserLevel.Level2)).async { implicit request =>
    configDB.deleteSettings(Seq(settingToDelete), RequestContext(request.orgInfo.token, itemId)).map(success => {
      Ok(Json.obj("success" -> success))
    })
  }

  def createSavedSearch(itemId: String, qToken: Option[String]) = actionFactory.AuthorizedAction(qToken, itemId)
    .andThen(actionFactory.PrivilegedActionMatchAny(Privileges.AdminAny))
    .andThen(actionFactory.RestrictedUTAction(UserLevel.Level2)).async(parse.customJsonParser) { implicit request =>
    val search = request.body.validate[SavedSearch].handleJsError
    // A client-supplied id must be exactly EXPECTED_ID_LENGTH characters and is checked for
    // uniqueness by the store. A generated id skips that check.
    val (searchId, checkIdIsUnique) = search.searchId match {
      case Some(id) if id.length != WorkflowConstants.EXPECTED_ID_LENGTH =>
        throw InvalidArgumentException(s"Search id expected to be ${WorkflowConstants.EXPECTED_ID_LENGTH} characters")
      case Some(id) => (id, true)
      case None => (stringUtils.uniqueId(), false)
    }

    // A missing searchType is treated as Standard. Chart searches need a colorRamp, and Standard
    // searches need either q or search. Other types get no extra checks here.
    val searchType = search.searchType.getOrElse(SearchType.Standard)
    if (searchType == SearchType.Chart && search.colorRamp.isEmpty) {
      throw InvalidArgumentException("Saved chart search must contain colorRamp parameter")
    } else if (searchType == SearchType.Standard && (search.definition.q.isEmpty && search.definition.search.isEmpty)) {
      throw InvalidArgumentException("Saved standard search must contain query or search parameter")
    }

    configDB.createSavedSearch(search.asDataStoreSavedSearch(searchId), checkIdIsUnique, RequestContext(request.orgInfo.token, itemId)).map(_ => {
      Ok(Json.obj("searchId" -> searchId))
    })
  }

  def updateSavedSearch(searchId: String, itemId: String, qToken: Option[String]) = actionFactory
    .AuthorizedAction(qToken, itemId)
    .andThen(actionFactory.PrivilegedActionMatchAny(Privileges.AdminAny))
    .andThen(actionFactory.RestrictedUTAction(UserLevel.Level2)).async(parse.customJsonParser) { implicit request =>
    val search = request.body.validate[SavedSearch].handleJsError

    // These are the same rules as on create, with a missing searchType again counting as Standard.
    // The id in the path is written into the stored search, whatever the body holds.
    if (search.searchType.contains(SearchType.Chart) && search.colorRamp.isEmpty) {
      throw InvalidArgumentException("Saved chart search must contain colorRamp parameter")
    } else if (search.searchType.isEmpty || search.searchType.contains(SearchType.Standard)) {
      if (search.definition.q.isEmpty && search.definition.search.isEmpty) {
        throw InvalidArgumentException("Saved standard search must contain query or search parameter")
      }
    }

    configDB.updateSavedSearch(searchId, search.asDataStoreSavedSearch(searchId),
                               RequestContext(request.orgInfo.token, itemId)).map(_ => {
      Ok(Json.obj("success" -> true))
    })
  }

  def deleteSavedSearch(searchId: String, itemId: String, qToken: Option[String]) = actionFactory
    .AuthorizedAction(qToken, itemId)
    .andThen(actionFactory.PrivilegedActionMatchAny(Privileges.AdminAny))
    .andThen(actionFactory.RestrictedUTAction(UserLevel.Level2)).async { implicit request =>
    configDB.deleteSavedSearch(searchId, RequestContext(request.orgInfo.token, itemId)).map(_ => {
      Ok(Json.obj("success" -> true))
    })
  }

  def getSavedSearches(itemId: String, qToken: Option[String],
                       qSearchType: Option[String] = None) = actionFactory.AuthorizedAction(qToken, itemId).async {
    implicit request =>
      implicit val ctx = RequestContext(request.orgInfo.token, itemId)

      // An unrecognised searchType string is rejected rather than ignored. When the parameter is
      // absent, None is passed, so there is no type filter.
      val searchType = qSearchType.flatMap(SearchTypeQuery.withNameOption)
      if (searchType.isEmpty && qSearchType.isDefined) {
        throw InvalidArgumentException("searchType parameter must be one of the following: Standard, Chart, All")
      }
      // This endpoint only requires authorization, with no admin privilege. The list is therefore
      // narrowed to the searches the requesting user can see through sharing.
      configDB.getSavedSearches(ctx, searchType).flatMap(searches => {
        sharingManager.filterItems(ItemType.SharedSearch, searches, (search: DataStoreSavedSearch) => search.searchId,
                                   request.orgInfo.user).map(filteredSearches => {
          val restSearches = filteredSearches.map(search => search.asSavedSearch())
          Ok(Json.obj("searches" -> restSearches))
        })
      })
  }

  def shareSavedSearch(searchId: String, itemId: String, qToken: Option[String]) = {
    shareWorkflowItem(searchId, ItemType.SharedSearch, Seq(Privileges.AdminAdvanced), itemId, qToken)
  }

  def getSavedSearchShareDetails(searchId: String, itemId: String, qToken: Option[String]) = {
    getWorkflowItemShareDetails(searchId, ItemType.SharedSearch, Seq(Privileges.AdminAdvanced), itemId, qToken)
  }

  def createTemplate(templateType: String, itemId: String, qToken: Option[String]) = actionFactory
    .AuthorizedAction(qToken, itemId)
    .andThen(actionFactory.PrivilegedActionMatchAny(Privileges.AdminAny))
    .andThen(actionFactory.RestrictedUTAction(UserLevel.Level2)).async(parse.customJsonParser) { implicit request =>
    val template = request.body.validate[Template].handleJsError

    // Blank ids, names and details are rejected before the id length check runs.
    validateTemplate(templateType, template)
    val (templateId, checkIdIsUnique) = template.templateId.map(id => {
      if (id.length != WorkflowConstants.EXPECTED_ID_LENGTH) {
        throw InvalidArgumentException(s"Template id expected to be ${WorkflowConstants.EXPECTED_ID_LENGTH} characters")
      } else {
        (id, true)
      }
    }).getOrElse((stringUtils.uniqueId(), false))

    val dsTemplate = template.asDataStoreTemplate(templateId, templateType)

    // The template is encoded before storage, and getTemplate decodes it on the way out. Both
    // sides must use the same templateUtils pair.
    configDB.createTemplate(templateUtils.safeEncode(dsTemplate), checkIdIsUnique,
                            RequestContext(request.orgInfo.token, itemId)).map(_ => {
      Ok(Json.obj("templateId" -> templateId))
    })
  }

  def getTemplate(templateId: String, templateType: String, itemId: String, qToken: Option[String]) = actionFactory
    .AuthorizedAction(qToken, itemId)
    .andThen(actionFactory.PrivilegedActionMatchAny(Privileges.AdminAny))
    .andThen(actionFactory.RestrictedUTAction(UserLevel.Level2)).async { implicit request =>
    // The stored template is decoded before it is converted to its REST form.
    configDB.getTemplate(templateId, templateType, RequestContext(request.orgInfo.token, itemId)).map(dsTemplate => {
      (dsTemplate, templateUtils.safeDecode(dsTemplate))
    }).map { case (dsTemplate, decodedTemplate) => Ok(Json.toJson(decodedTemplate.asRestTemplate())) }
  }

  def getTemplates(templateType: String, itemId: String, qToken: Option[String]) = actionFactory
    .AuthorizedAction(qToken, itemId)
    .andThen(actionFactory.PrivilegedActionMatchAny(Privileges.AdminAny))
    .andThen(actionFactory.RestrictedUTAction(UserLevel.Level2)).async { implicit request =>
    configDB.getTemplates(templateType, RequestContext(request.orgInfo.token, itemId)).map(templates => {
      Ok(Json.obj("templates" -> templates))
    })
  }

  def updateTemplate(templateId: String, templateType: String, itemId: String, qToken: Option[String]) = actionFactory
    .AuthorizedAction(qToken, itemId)
    .andThen(actionFactory.PrivilegedActionMatchAny(Privileges.AdminAny))
    .andThen(actionFactory.RestrictedUTAction(UserLevel.Level2)).async(parse.customJsonParser) { implicit request =>
    val template = request.body.validate[Template].handleJsError

    validateTemplate(templateType, template)

    val dsTemplate = template.asDataStoreTemplate(templateId, templateType)

    configDB.updateTemplate(templateUtils.safeEncode(dsTemplate), RequestContext(request.orgInfo.token, itemId)).map(_ => {
      Ok(Json.obj("success" -> true))
    })
  }

  def deleteTemplate(templateId: String, templateType: String, itemId: String, qToken: Option[String]) = actionFactory
    .AuthorizedAction(qToken, itemId)
    .andThen(actionFactory.PrivilegedActionMatchAny(Privileges.AdminAny))
    .andThen(actionFactory.RestrictedUTAction(UserLevel.Level2)).async { implicit request =>
    configDB.deleteTemplate(templateId, templateType, RequestContext(request.orgInfo.token, itemId)).map(_ => {
      Ok(Json.obj("success" -> true))
    })
  }

  def validateTemplate(templateType: String, template: Template): Unit = {
    // templateId is optional, but when it is present it must not be blank.
    template.templateId.foreach(id => if (StringUtils.isBlank(id)) {
      throw new InvalidArgumentException("Template Id is invalid")
    })

    if (StringUtils.isBlank(template.templateName)) {
      throw new InvalidArgumentException("Template name is invalid")
    }

    if (StringUtils.isBlank(template.templateDetails)) {
      throw new InvalidArgumentException("Template details is invalid")
    }
  }

  def updateLookup(lookupType: String, itemId: String, qToken: Option[String]) = actionFactory
    .AuthorizedAction(qToken, itemId)
    .andThen(actionFactory.PrivilegedActionMatchAny(Privileges.AdminAny))
    .andThen(actionFactory.RestrictedUTAction(UserLevel.Level2)).async(parse.customJsonParser) { implicit request =>
    // Lookups are read from the "lookups" field of the body. Every name is checked before anything
    // is written, so one blank name rejects the whole batch.
    val lookups = (request.body \ "lookups").validate[Seq[Lookup]].handleJsError

    lookups.foreach(lookup => {
      if (StringUtils.isBlank(lookup.lookupName)) {
        throw new InvalidArgumentException(s"Lookup name '${lookup.lookupName}' is invalid")
      }
    })

    val dsLookups = lookups.map(_.asDataStoreLookup(lookupType))

    configDB.updateLookupType(lookupType, dsLookups, RequestContext(request.orgInfo.token, itemId)).map(_ => {
      // The priority cache is keyed per itemId. It is cleared only after the store call succeeds,
      // so a failed update keeps the old cached priorities.
      if (lookupType == Fields.priorityLookupType) {
        cacheApi.remove(PriorityUtil.getPriorityCacheKey(itemId))
      }
      Ok(Json.obj("success" -> true))
    })
  }

  /**
   * Reading lookups needs authorization only, unlike the admin-gated write endpoints.
   */
  def getLookups(lookupType: String, itemId: String, qToken: Option[String]) = actionFactory
    .AuthorizedAction(qToken, itemId).async { implicit request =>
    configDB.getLookups(lookupType, RequestContext(request.orgInfo.token, itemId)).map(lookups => {
      Ok(Json.obj("lookups" -> lookups.map(_.asRestLookup)))
    })
  }

  def deleteLookup(lookupType: String, itemId: String, qToken: Option[String]) = actionFactory
    .AuthorizedAction(qToken, itemId)
    .andThen(actionFactory.PrivilegedActionMatchAny(Privileges.AdminAny))
    .andThen(actionFactory.RestrictedUTAction(UserLevel.Level2)).async { implicit request =>
    // System lookup types can never be deleted through this endpoint. Their entries can still be
    // replaced through updateLookup.
    if (Fields.systemLookupTypes.contains(lookupType)) {
      throw new InvalidArgumentException(s"Unable to delete system lookup type: $lookupType")
    }

    configDB.deleteLookupType(lookupType, RequestContext(request.orgInfo.token, itemId)).map(_ => {
      // Deleting the priority lookup type also clears the per-item priority cache. In practice
      // this is unreachable only if priorityLookupType is in systemLookupTypes.
      if (lookupType == Fields.priorityLookupType) {
        cacheApi.remove(PriorityUtil.getPriorityCacheKey(itemId))
      }
      Ok(Json.obj("success" -> true))
    })
  }
}
