package esri.workflow.controllers

import play.api.libs.json.Reads._
import play.api.libs.json._
import play.api.mvc._

import esri.workflow.WorkflowConstants.Privileges
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.exceptions._
import esri.workflow.models.da._
import esri.workflow.models.portal.User.UserComparisons
import esri.workflow.models.portal.UserLevel
import esri.workflow.models.rest._
import esri.workflow.utils.FutureHelpers.seqFutures
import esri.workflow.utils.JsonHelpers.{CustomBodyParser, JsResultValidator}
import esri.workflow.utils.AuthorizedRequest

import scala.concurrent.Future

class ConfigurationController extends InjectedController {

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
              else if (partialSuccess) SuccessResponse(success = false, error = Some("Not all automations were updated"))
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
      taskScheduler.deleteTask(createdBy = createdBy, taskId = taskId).map(_ => true).recoverWith {
        case ex =>
          logger.warn(s"Failed to delete task for $automationId", ex)
          if (currentUser.usernameEquals(createdBy)) {
            // A task that can no longer be read counts as deleted
            logger.debug("Task failed to delete, checking if it still exists...")
            // If the task can still be read, the delete really failed. If the read fails, the task
            // is treated as gone and the delete counts as done.
            taskScheduler.getAutomationScheduleTask(createdBy = createdBy, taskId = taskId)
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
            val scheduleInfo = Json.parse(scheduleStr).asOpt[AutomationSchedule].flatMap {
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
        taskScheduler.updateTaskState(createdBy = dsAutomation.createdBy, taskId = dsAutomation.associatedId, shouldEnable = enable).map {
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

      val partialSuccess = tableUpdateResults || allScheduleChangesResults.exists(s => s) || allStateChangeResults.exists(s => s)
      (success, partialSuccess)
    }
  }
}
