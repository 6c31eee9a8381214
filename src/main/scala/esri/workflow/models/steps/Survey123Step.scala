/*
 * Actor for a workflow step that waits for a Survey123 response and then records that response's
 * globalId on the job. StepExecuteMessage looks up the survey's property table definition in the
 * job template and checks its relationship type, then pipes ItemInfoSend to itself. ItemInfoSend
 * reads any globalId already stored on the job and pipes DBResponse, which asks the requester for
 * step info. When the SurveyStepInfo arrives, Create and Edit modes write the globalId and the
 * outcome returns as DBResponseUpdateJob. Each internal message is piped with the original sender
 * so that replies reach the requester.
 */
package esri.workflow.models.steps

import java.time.ZoneOffset
import javax.inject.Inject

import akka.pattern.pipe
import esri.workflow.actors._
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.da.{JobsDB, ConfigDB}
import esri.workflow.exceptions.WorkflowException
import esri.workflow.models.rest._
import esri.workflow.models.da.{DataStoreJobTemplate, DataStoreJobBasic, DataStoreExtendedPropertyTableDefinition, DataStoreJob}
import esri.workflow.utils.{DateHelpers, ZonedDateTimeFactory}
import esri.workflow.WorkflowConstants
import org.apache.commons.lang3.StringUtils
import play.api.Logger

import scala.concurrent.Future

/**
 * jobsDB reads and writes job properties, configDB supplies job templates, and currentTimeFactory
 * stamps new related rows with a UTC created date.
 */
class Survey123Step @Inject()(jobsDB: JobsDB, configDB: ConfigDB, currentTimeFactory: ZonedDateTimeFactory) extends StepActor {
  override val logger: Logger = Logger(this.getClass)

  /**
   * Futures from the database calls run on the actor's dispatcher, so handlers capture sender() in
   * a val before any callback runs.
   */
  private implicit val executionContext = context.dispatcher

  override def stepReceive: Receive = {
    // The SurveyResponse starts with an empty globalId because no survey has been submitted yet.
    case StepExecuteMessage(sei, jsonArgs, stepHelp) =>
      val args = parseArgs[Survey123StepArgs](jsonArgs)
      // Captured now because sender() refers to whichever message is being handled when a callback
      // later runs.
      val s = sender()
      val surveyResponse = SurveyResponse(args.surveyId, args.portalUrl, args.portalType, args.surveyMode, Some(""))

      getTableDefinition(sei, surveyResponse)
        .recover{
          // A failed lookup is treated like a missing table, so the step goes on and uses the
          // relationship type from its own arguments.
          case t: Throwable =>
            logger.debug(s"Unable to find extended/related property table for survey with id: ${args.surveyId}")
            None
        }
        .map { maybeTableDef =>
          // verify relationship type matches extended/related table def relationship type
          val relationshipType = maybeTableDef
            .map(t => DataStoreExtendedPropertyTableDefinition.convertToRelationshipType(t.relationshipType))
              .getOrElse(args.relationshipType)
          // Example: a template table that is one-to-many with step args of OneToOne fails with
          // MismatchedRelationshipType. With no table, the args value is compared with itself and
          // always passes.
          if (relationshipType != args.relationshipType) {
            logger.error(s"Step relationship type configuration does not match relationship type in the extended/related property table definition for survey with id: ${args.surveyId}")
            s ! StepErrorMessage(sei, "MismatchedRelationshipType")
            // short-circuit the processing
            throw new Exception
          }

          ItemInfoSend(sei, Some(stepHelp), surveyResponse, args)
        }
        .pipeTo(self)(sender())

    // A partial request gets an immediate reply without any database lookup. A full request
    // re-runs execution so that the stored globalId is looked up.
    case GetInfoRequiredMessage(sei, jsonArgs, stepHelp, isPartial) =>
      val args = parseArgs[Survey123StepArgs](jsonArgs)
      val s = sender()
      val surveyResponse = SurveyResponse(args.surveyId, args.portalUrl, args.portalType, args.surveyMode, Some(""))

      if (isPartial) {
        // The globalId is None here because no lookup is done.
        val msg = Survey123StepInfoRequiredNotificationMessage(sei.jobId, sei.stepId, "StepRunning", AllowedAction.ValueSet(AllowedAction.Cancel),
          stepHelp.helpText, args.surveyId, args.name, args.portalType, args.portalUrl,
          args.surveyMode, args.surveyRecordType, args.relationshipType, None
        )
        s ! StepInfoRequiredMessage(sei, msg)
      } else {
        // ignore any extra step info provided and just re-execute step
        self.tell(msg = StepExecuteMessage(sei, jsonArgs, stepHelp), sender = s)
      }

    case StepInfoReceivedMessage(sei, stepResponse, _) =>
      val s = sender()
      // Any step response other than SurveyStepInfo ends the step with InvalidResponse.
      val surveyResponse = stepResponse match {
        case x: SurveyStepInfo => x.surveyResponse
        case _ =>
          logger.trace(s"Received $stepResponse instead")
          s ! StepErrorMessage(sei, "InvalidResponse")
          // short-circuit the processing
          throw new Exception
      }

      // ensure globalId was provided and is not empty
      if (surveyResponse.globalId.isEmpty || StringUtils.isBlank(surveyResponse.globalId.get)) {
        logger.error(s"No global id provided in response for survey mode ${surveyResponse.surveyMode}")
        // Both None and a blank id such as Some("  ") end up here.
        s ! StepErrorMessage(sei, "MissingSurveyGUID")
        // short-circuit the processing
        throw new Exception
      }

      // Past the check above, globalId is non-blank, so the step has exactly one output, which
      // holds that id.
      val stepOutputs = surveyResponse.globalId.map{id => StepOutputs(Some(Seq(DefaultStepOutput(Some(id)))))}
      // Of the three survey modes, only View reaches this branch. It finishes with the globalId as
      // output and writes nothing.
      if (surveyResponse.surveyMode != SurveyMode.Create && surveyResponse.surveyMode != SurveyMode.Edit) {
        s ! StepFinishedMessage(sei, stepOutputs = stepOutputs)
      }
      else {
        updateGlobalIdValue(sei, surveyResponse)
          .recover {
            // A missing table does not fail the step. It still finishes with the globalId output,
            // and the write is skipped.
            case error: TableNotFoundException =>
              logger.error("Failed to update globalId, " + error.getMessage)
              logger.debug("Failed to update global id error", error)
              s ! StepFinishedMessage(sei, stepOutputs = stepOutputs)
              // short-circuit processing
              throw new Exception

            // Other failures become FailedToUpdateJob. These include
            // UnsupportedSurveyModeException, raised for Create on a table that is not
            // one-to-many.
            case error: Throwable =>
              logger.error("Failed to update globalId, " + error.getMessage)
              logger.debug("Failed to update global id error", error)
              s ! StepErrorMessage(sei, "FailedToUpdateJob")
              // short-circuit processing
              throw new Exception
          }
          .map { success =>
            // A false result from the write is turned into FailedToUpdateJob by the
            // DBResponseUpdateJob handler.
            DBResponseUpdateJob(sei, success, surveyResponse)
          }
          .pipeTo(self)(sender())
      }

    // call get job to collect additional info
    case ItemInfoSend(sei, stepHelp, surveyResponse, args) =>
      val s = sender()

      // for one-to-one relationships the globalId is read from the job extended property
      val globalIdFuture = if (args.relationshipType == RelationshipType.OneToOne) {
        getJobExtPropGlobalId(sei, surveyResponse)
      }
      else if (args.surveyMode == SurveyMode.Create) {
        // no global Id available...a new one will be created
        Future.successful(None)
      }
      else {
        getJobRelPropGlobalId(sei, surveyResponse)
      }

      globalIdFuture
        .recover {
          // A missing table leaves the globalId empty instead of failing, so the requester is
          // still asked for the survey.
          case error: TableNotFoundException =>
            logger.error("Failed to get extended/related property value: " + error.getMessage)
            logger.debug("Failed to get extended/related property value, error:", error)
            None

          case error: Throwable =>
            logger.error("Failed to get extended/related property value: " + error.getMessage)
            logger.debug("Failed to get extended/related property value, error:", error)
            s ! StepErrorMessage(sei, "FailedToGetSurveyGUID")
            // short-circuit processing
            throw new Exception
        }
        .map { maybeGlobalId =>
          DBResponse(sei, stepHelp, args, maybeGlobalId)
        }
        .pipeTo(self)(sender())

    // send step needs info msg
    case DBResponse(sei, stepHelp, args, maybeGlobalId) =>
      // stepHelp falls back to empty help when it is absent.
      val msg = Survey123StepInfoRequiredNotificationMessage(sei.jobId, sei.stepId, "StepRunning", AllowedAction.ValueSet(AllowedAction.Cancel),
        stepHelp.getOrElse(StepHelp(None, None)).helpText, args.surveyId, args.name, args.portalType, args.portalUrl,
        args.surveyMode, args.surveyRecordType, args.relationshipType, maybeGlobalId)
      // This sender() is the original requester because DBResponse was piped with that sender.
      sender() ! StepInfoRequiredMessage(sei, msg)

    // success is the Boolean produced by updateGlobalIdValue.
    case DBResponseUpdateJob(sei, success, response) =>
      val s = sender()

      if (success) {
        logger.trace("Successfully updated entry.")
        val stepOutputs = response.globalId.map{id => StepOutputs(Some(Seq(DefaultStepOutput(Some(id)))))}
        s ! StepFinishedMessage(sei, stepOutputs = stepOutputs)
      }
      else {
        s ! StepErrorMessage(sei, "FailedToUpdateJob")
      }
  }

  /**
   * Loads the matching table definition and fails with TableNotFoundException when there is none.
   * Create on a table that is not one-to-many fails with UnsupportedSurveyModeException. A
   * one-to-many table then gets a related row, and any other table has the globalId written into
   * an extended property field.
   */
  private def updateGlobalIdValue(sei: StepExecutionInfo, surveyResponse: SurveyResponse): Future[Boolean] = {

    getTableDefinition(sei ,surveyResponse)
      .map { maybeTableDef =>
        val tableDef = maybeTableDef.getOrElse(throw new TableNotFoundException(s"Extended/related property table not found for survey ${surveyResponse.surveyId}"))
        val isOneToMany = DataStoreExtendedPropertyTableDefinition.isOneToMany(tableDef.relationshipType)

        // Create surveys only supported for one-to-many relationships
        if (surveyResponse.surveyMode == SurveyMode.Create && !isOneToMany) {
          throw new UnsupportedSurveyModeException("Survey mode " + surveyResponse.surveyMode + " not supported for extended properties")
        }

        (maybeTableDef, tableDef, isOneToMany)
      }
      .flatMap { tuple =>
        val tableDef = tuple._2
        val isOneToMany = tuple._3

        if (isOneToMany) {
          updateRelatedProperty(sei, surveyResponse, tableDef)
        }
        // Update the globalId in the job extended property
        else {
          // featureServiceUniqueId names the field that receives the globalId. If it is absent, a
          // WorkflowException fails the future.
          val featureServiceUniqueId = tableDef.featureServiceUniqueId.getOrElse(throw new WorkflowException(s"Job extended property table '${tableDef.tableName}' feature service uniqueId is invalid"))
          // Keyed by table id, with a single string field set to the survey's globalId.
          val entry: Map[String, Seq[PropertyField]] = Map((tableDef.tableId, Seq(PropertyField(featureServiceUniqueId, DataType.String, surveyResponse.globalId))))
          jobsDB.updateExtendedPropertiesApplyEdits(sei.jobId, entry, RequestContext(sei.orgInfo.token, sei.itemId))
            .map { success => success}
        }
      }
  }

  /**
   * Uses newEntryNeeded to decide whether to add a related row, and succeeds without writing when
   * no row is needed. globalId.get depends on StepInfoReceivedMessage having already rejected a
   * missing or blank id.
   */
  private def updateRelatedProperty(sei: StepExecutionInfo, surveyResponse: SurveyResponse, tableDef: DataStoreExtendedPropertyTableDefinition): Future[Boolean] = {
    val jobId = sei.jobId
    val globalId = surveyResponse.globalId.get
    logger.debug(s"Updating related property for job $jobId with globalId $globalId")

    val featureServiceUniqueId = tableDef.featureServiceUniqueId.getOrElse(throw new WorkflowException(s"Job related property table '${tableDef.tableName}' feature service uniqueId is invalid"))

    val ctx = RequestContext(sei.orgInfo.token, sei.itemId)

    for {
      updateNeeded <- newEntryNeeded(surveyResponse, globalId, jobId, tableDef, ctx)
      _ = logger.debug("Update needed: " + updateNeeded)

      result <- {
        if (updateNeeded) {
          addRelatedProperty(tableDef, featureServiceUniqueId, surveyResponse, sei, ctx)
        }
        else {
          // Skipping the write counts as success, for example when an Edit targets an entry
          // already on the job.
          Future.successful(true)
        }
      }
    } yield result
  }

  private def addRelatedProperty(tableDef: DataStoreExtendedPropertyTableDefinition, featureServiceUniqueId: String, surveyResponse: SurveyResponse, sei: StepExecutionInfo, ctx: RequestContext): Future[Boolean] = {
    // Builds one new row in the related table holding the globalId and the current UTC time as a
    // string.
    val addMap: Map[String, Seq[Seq[PropertyField]]] = Map(
      (tableDef.tableId, Seq(
        Seq(
          PropertyField(featureServiceUniqueId, DataType.String, Some(surveyResponse.globalId.get)),
          PropertyField(WorkflowConstants.Fields.workflowCreatedDate, DataType.DateTime, Some(currentTimeFactory.now(ZoneOffset.UTC).toString))
        )
      ))
    )

    jobsDB.updateRelatedProperties(sei.jobId, addMap, Map.empty, Map.empty, ctx)
      .map { tuple =>
        val (relAllSuccess, relUpdatedTableIds) = tuple
        // Both parts must hold: every edit succeeded and at least one table reported an update.
        // For example, (true, empty) gives false.
        relAllSuccess && relUpdatedTableIds.nonEmpty
      }
  }

  /**
   * View never adds a row and Create always does. Edit adds one only when the globalId is not
   * already on the job.
   */
  private def newEntryNeeded(surveyResponse: SurveyResponse, globalId: String, jobId: String, tableDef: DataStoreExtendedPropertyTableDefinition, ctx: RequestContext): Future[Boolean] = {
    logger.debug("Determining if new entry is needed for survey mode " + surveyResponse.surveyMode)

    if (surveyResponse.surveyMode == SurveyMode.View) {
      Future.successful(false)
    }
    // For Create always add a new entry
    else if (surveyResponse.surveyMode == SurveyMode.Create) {
      Future.successful(true)
    }
    // For Edit only add a new entry if an existing entry is not found in the job
    else {
      // A failed existence check counts as "not found", so Edit then adds a row rather than
      // failing.
      globalIdEntryExistsInJob(jobId, globalId, tableDef, ctx)
        .recover {
          case error: Throwable =>
            logger.warn(s"Unable to determine if globalId '$globalId' exists for job $jobId, table ${tableDef.tableId}: " + error.getMessage)
            logger.debug(s"Error determining if globalId '$globalId' exists for job $jobId, table ${tableDef.tableId}:", error)
            false
        }
        .map { matchFound =>
          !matchFound
        }
    }
  }

  /**
   * Fetches the job's properties for this table and searches the related table's entries for the
   * globalId. A failed fetch or a missing related table gives false.
   */
  private def globalIdEntryExistsInJob(jobId: String, globalId: String, tableDef: DataStoreExtendedPropertyTableDefinition, ctx: RequestContext): Future[Boolean] = {
    logger.debug(s"Checking if there is already an existing entry in job $jobId with globalId $globalId")

    val featureServiceUniqueId = tableDef.featureServiceUniqueId.getOrElse(throw new WorkflowException(s"Job related property table '${tableDef.tableName}' feature service uniqueId is invalid"))

    jobsDB.getJobPropertiesForTable(jobId, tableDef, ctx)
      .recover{
        case error: Throwable =>
          logger.error(s"Error retrieving extended/related properties for job $jobId, table ${tableDef.tableId}: " + error.getMessage)
          logger.debug("Error retrieving extended/related properties:", error)
          (None, None)
      }
      .map { result =>
        // The second element of the fetched pair holds the related table. The first is not used
        // here.
        val maybeRelTable = result._2

        if (maybeRelTable.isEmpty) {
          logger.debug(s"No matching related table/entries found for job $jobId, table ${tableDef.tableId}")
        }

        maybeRelTable.map { table =>
          table.entries.exists { entry =>
            // The match ignores case, so "{ABC}" matches "{abc}".
            entry.id.equalsIgnoreCase(globalId)
          }
        }
      }
      .map { foundMatch =>
        foundMatch.getOrElse(false)
      }
  }

  // Get the globalId stored in the job extended property table matching the survey
  private def getJobExtPropGlobalId(sei: StepExecutionInfo, response: SurveyResponse): Future[Option[String]] = {
    val ctx = RequestContext(sei.orgInfo.token, sei.itemId)

    jobsDB.getJob(sei.jobId, ctx)
      .map {job: DataStoreJob =>
        val foundTable = job.extendedProperties.getOrElse(throw new TableNotFoundException("No extended properties table found for job"))
          .find {t =>
            t.featureServiceProperties.exists { fsProp =>
              fsProp.itemId.equalsIgnoreCase(response.surveyId) && fsProp.portalType.getOrElse(PortalType.Current) == response.portalType && fsProp.portalUrl == response.portalUrl
            }
          }

        foundTable.flatMap { table =>
          // The find above matches only tables whose featureServiceProperties is defined, so this
          // get has a value.
          val uniqueId = table.featureServiceProperties.get.featureServiceUniqueId
          val maybeProp = table.properties.find(prop => prop.propertyName.equalsIgnoreCase(uniqueId))
          maybeProp.flatMap(prop => prop.value.map(_.toString))
        }
      }
  }

  // Get the id of the related property entry with the most recent created date
  private def getJobRelPropGlobalId(sei: StepExecutionInfo, response: SurveyResponse): Future[Option[String]] = {
    val ctx = RequestContext(sei.orgInfo.token, sei.itemId)

    jobsDB.getJob(sei.jobId, ctx)
      .map {job: DataStoreJob =>
        val foundTable = job.relatedProperties.getOrElse(throw new TableNotFoundException("No extended properties table found for job"))
          .find {t =>
            t.featureServiceProperties.exists { fsProp =>
              fsProp.itemId.equalsIgnoreCase(response.surveyId) && fsProp.portalType.getOrElse(PortalType.Current) == response.portalType && fsProp.portalUrl == response.portalUrl
            }
          }

        foundTable.flatMap { table =>
          // Reversing the ordering puts the newest entry first. Example: entries created on day 1
          // and day 3 return the day 3 id.
          val sortedEntries = table.entries.sortBy(_.createdDate)(DateHelpers.dateTimeOrdering.reverse)
          sortedEntries.headOption.map(_.id)
        }
      }
  }

  // Get the extended/related property table definition with the specified survey item id & portal options
  // If no match is found None is returned
  private def getTableDefinition(sei: StepExecutionInfo, response: SurveyResponse): Future[Option[DataStoreExtendedPropertyTableDefinition]] = {
    val ctx = RequestContext(sei.orgInfo.token, sei.itemId)
    val itemId = response.surveyId

    jobsDB.getJobBasic(sei.jobId, ctx)
      .flatMap { job: DataStoreJobBasic =>
        configDB.getJobTemplate(job.jobTemplateId, ctx)
          .map { jobTemplate: DataStoreJobTemplate =>
            if (jobTemplate.extendedPropertyTableDefinitions.isDefined && jobTemplate.extendedPropertyTableDefinitions.get.nonEmpty) {

              logger.trace(s"Finding matching table for itemId=$itemId, portalType=${response.portalType}, portalUrl=${response.portalUrl}")

              val foundTable = jobTemplate.extendedPropertyTableDefinitions.get.find { table =>
                logger.trace(s"Comparing table item id: ${table.itemId} to provided item id: $itemId")

                table.itemId.isDefined && table.itemId.get == itemId &&
                  table.portalType.getOrElse(PortalType.Current) == response.portalType &&
                  table.externalUrl == response.portalUrl
              }

              if (foundTable.isEmpty) {
                logger.trace(s"No matching table found for itemId=$itemId, portalType=${response.portalType}, portalUrl=${response.portalUrl}")
              } else {
                logger.trace(s"Matching table found for itemId=$itemId, portalType=${response.portalType}, portalUrl=${response.portalUrl}")
              }

              foundTable
            } else {
              logger.trace(s"No extended property table definition in job template")
              None
            }
          }
      }
  }

  /**
   * Carries the globalId found for the job to the handler that sends the info request.
   */
  case class DBResponse(stepExecutionInfo: StepExecutionInfo, stepHelp: Option[StepHelp], jsonArgs: Survey123StepArgs, fieldValue: Option[String])
  /**
   * Carries the write outcome back to the actor so it can finish or fail the step.
   */
  case class DBResponseUpdateJob(info: StepExecutionInfo, success: Boolean, response: SurveyResponse)
  /**
   * Sent after the relationship type check to start the globalId lookup.
   */
  case class ItemInfoSend(stepExecutionInfo: StepExecutionInfo, stepHelp: Option[StepHelp], response: SurveyResponse, args: Survey123StepArgs)
}
