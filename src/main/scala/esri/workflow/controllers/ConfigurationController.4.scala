package esri.workflow.controllers

import akka.Done
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.exceptions.{InvalidArgumentException, InvalidDiagramException, WorkflowException}
import esri.workflow.models.da.DataStoreAutomation
import esri.workflow.models.da.diagram.{DataStoreWorkflowDiagram, DiagramDetails, DiagramUtils}
import esri.workflow.models.portal.UserLevel
import esri.workflow.models.rest.diagram.{DataSource, Step, WorkflowDiagram}
import esri.workflow.models.rest.{AutomationAdd, AutomationSchedule}
import esri.workflow.utils.JsonHelpers._
import esri.workflow.utils.FutureHelpers
import esri.workflow.WorkflowConstants
import org.apache.commons.lang3.StringUtils
import play.api.libs.json.Json
import play.api.mvc.InjectedController

import scala.concurrent.Future
import scala.util.Try

/**
  * Handles web requests for managing diagrams.
  */
class ConfigurationController extends InjectedController {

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
          taskScheduler.scheduleJobCreationTask(username, jobTemplateId, schedule, ctx)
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
          taskScheduler.updateTaskState(username, task._1, false, ctx)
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
        taskScheduler.deleteTask(username, failed.associatedId, ctx).recover {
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

}
