package esri.workflow.controllers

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

/**
  * Controller for REST endpoints used to configure workflow manager application
  */
class ConfigurationController extends InjectedController {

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
            uniqueIdGenerator = stringUtils.uniqueId, tableIdMap = externalTableIdMap,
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
            uniqueIdGenerator = stringUtils.uniqueId, tableIdMap = tableIdMap,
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
}
