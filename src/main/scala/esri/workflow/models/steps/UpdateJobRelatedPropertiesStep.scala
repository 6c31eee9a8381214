/*
 * Runs a workflow step as an actor that shows, creates or updates rows in a job's one-to-many
 * related tables. On StepExecuteMessage or GetInfoRequiredMessage it splits the configured fields
 * into visible and hidden ones and sends the visible fields' values to the caller for input,
 * skipping the prompt when all fields are hidden. Edits returned in StepInfoReceivedMessage are
 * merged with hidden values through self-sent messages and written as new rows (Create) or new or
 * updated rows (Edit). Each path answers the sender captured on arrival with StepFinishedMessage
 * or StepErrorMessage, and successful writes report each written table to the job history actor.
 */
package esri.workflow.models.steps

import javax.inject.{Inject, Named}

import akka.actor.ActorRef
import esri.workflow.WorkflowConstants
import esri.workflow.actors.{JobHistoryMessage, JobPropertyDetails, PropertyResponseStepInfo, UpdateJobRelatedPropertiesStepInfoRequiredNotificationMessage}
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.da.{ConfigDB, JobsDB}
import esri.workflow.exceptions.{InvalidArgumentException, JobNotFoundException, WorkflowException}
import esri.workflow.models.ActivityManager
import esri.workflow.models.arcade.ArcadeParser
import esri.workflow.models.da.diagram.DataStoreWorkflowDiagram
import esri.workflow.models.da._
import esri.workflow.models.rest.{JobComment, JobExtendedProperty, JobHistoryAction, JobRelatedPropertyEntry, JobRelatedPropertyTable, PropertyEntry, PropertyField, PropertyResponse, RelatedPropertyAdd, RelatedPropertyAddEntry, RelatedPropertyUpdate, RelatedPropertyUpdateEntry}
import esri.workflow.utils.{CaseInsensitiveOrdered, DateHelpers, ExtPropertiesUtils, LatestJobProgressRecords, WMXStringUtils}
import esri.workflow.utils.FutureHelpers.FutureHelpersImplicits
import play.api.Logger
import play.api.libs.json.Json

import scala.collection.immutable.{TreeMap, TreeSet}
import scala.concurrent.Future
import scala.util.{Failure, Success, Try}

/**
  * Step for retrieving user input for related job properties and updating those values in the workflow manager service. </br>
  * A <i>related property</i> is defined as a 1-M related record to the Jobs Table in WMX
  *
  * @param jobsDB         jobs data access object
  * @param configDB       WMX configuration data access object
  * @param activityManager activity manager
  * @param stringUtils    various string formatting/helper functions
  * @param extPropertiesUtils various extended property helpers
  * @param jobHistoryEngine Akka actor ref to job history actor
  */
class UpdateJobRelatedPropertiesStep @Inject()(jobsDB: JobsDB,
                                               configDB: ConfigDB,
                                               arcadeParser: ArcadeParser,
                                               extPropertiesUtils: ExtPropertiesUtils,
                                               val stringUtils: WMXStringUtils,
                                               val activityManager: ActivityManager,
                                               @Named("jobHistoryActor") jobHistoryEngine: ActorRef)
  extends UpdatePropertiesStepActor(jobsDB, configDB, arcadeParser, extPropertiesUtils) {

  /**
   * Replaces the inherited logger so its entries are tagged with this class.
   */
  override val logger: Logger = Logger(getClass)

  /** Error code definitions for [[UpdateJobRelatedPropertiesStep]] */
  private def getErrorCode(e: Throwable, defaultCode: String = "FailedToUpdateProperties"): String = e match {
    // Maps a failure to the code sent in StepErrorMessage; only these three exception types get a
    // fixed code and any other throwable gets defaultCode, so a WorkflowException during a prompt
    // build becomes FailedToBuildPropertyDetails.
    case _: BasicPropertyUpdateException => "UnsupportedBasicPropertyUpdate"
    case _: JobNotFoundException => "JobNotFound"
    case _: InvalidArgumentException => "UpdatePropertiesValidationError"
    case _ => defaultCode
  }

  /**
   * Handles the step protocol in order: StepExecuteMessage (or a later GetInfoRequiredMessage)
   * asks for input, StepInfoReceivedMessage carries it back, and the private messages sent to self
   * carry the work on to the writes. No step state is kept in fields, so each message carries what
   * the next one needs, including the original sender.
   */
  override def stepReceive: Receive = {

    // Handle the initial step message: request the required information for the visible properties with
    // [[StepInfoRequiredMessage]], or build and apply the non-visible properties directly when none is visible
    case StepExecuteMessage(stepExecutionInfo, jsonArgs, stepHelp) =>

      logger.trace(s"StepExecuteMessage, jsonArgs=$jsonArgs")
      // The args JSON is parsed again by every handler because nothing from earlier messages is
      // stored.
      val args = parseArgs[UpdateJobRelatedPropertiesStepArgs](jsonArgs)
      val stepMode = args.stepMode
      // sender() is only valid while this message is being processed, so it is kept here for the
      // Future callbacks and self-sent messages below.
      val s = sender()

      //get properties and defaults recognized from the args json
      val allFields = getFieldPropertiesInternal(args.fieldProperties, args.defaultValues)
      // The configured identifiers and default overrides become internal field properties; visible
      // ones are presented to the user, hidden ones are filled from overrides, existing rows or
      // template defaults without asking.
      val (visibleFields, nonVisibleFields) = allFields.partition(_.visible)

      // No configured fields is a configuration error. Past this test allFields is non-empty, so
      // the next test is true exactly when every field is hidden, and the final branch always has
      // at least one visible field.
      if (allFields.isEmpty) {
        //if no field properties found in the json, step is misconfigured
        logger.debug(s"No properties configured in the step")
        s ! StepErrorMessage(stepExecutionInfo, "NoPropertiesToUpdate")
      } else if (visibleFields.isEmpty && nonVisibleFields.nonEmpty) {
        //if no visible fields recognized, do some special handling
        stepMode match {
          // View only reads visible fields, so a View step with every field hidden has nothing to
          // show and fails with NoVisibleProperties.
          case StepMode.View =>
            logger.warn(s"No visible properties configured in the step for $stepMode mode")
            s ! StepErrorMessage(stepExecutionInfo, "NoVisibleProperties")
          case _ =>
            logger.debug(s"All properties are non-visible, updating properties $nonVisibleFields")
            // Create and Edit skip the prompt: the step is marked running with no allowed actions,
            // and the hidden values are built and written through a self message with no user
            // edits and no comment.
            s ! StepRunningMessage(stepExecutionInfo, AllowedAction.ValueSet())
            //use self to build details
            self ! new BuildNonVisiblePropertyDetailsAndProcess(stepExecutionInfo, stepMode, nonVisibleFields, Seq(), None, s)
        }
      } else {
        logger.trace(s"Found visible properties, building property details for ${visibleFields.map(_.identifier).mkString(",")}")
        // buildPropertyDetails can throw before it returns a Future (the basic-property check), so
        // the call is wrapped in Try and turned into one Future whose failure is reported through
        // getErrorCode.
        Try(buildPropertyDetails(stepExecutionInfo, stepMode, visibleFields))
          .tryToFuture
          .andThen {
            case Success(details) =>
              logger.trace(s"Successfully built property details for visible properties, details=$details")
              // details._1 is the job template id and details._2 the visible property details; the
              // prompt allows only Cancel and passes the help text, prompt, mode and comment flags
              // to the client.
              val msg = UpdateJobRelatedPropertiesStepInfoRequiredNotificationMessage(stepExecutionInfo.jobId, stepExecutionInfo.stepId, details._1, "StepRunning", AllowedAction.ValueSet(AllowedAction.Cancel), stepHelp.helpText, args.prompt, args.stepMode, details._2, args.canComment, args.commentRequired)
              s ! StepInfoRequiredMessage(stepExecutionInfo, msg)
            case Failure(e) =>
              logger.warn(s"Failed to build property details for visible properties", e)
              // A basic-property or validation failure keeps its own code; any other build
              // failure, such as finding no matching related property, gives
              // FailedToBuildPropertyDetails.
              s ! StepErrorMessage(stepExecutionInfo, getErrorCode(e, "FailedToBuildPropertyDetails"))
          }
      }

    // Rebuilds the input request for a step already waiting on the user; hidden fields are ignored
    // here because they are never shown.
    case GetInfoRequiredMessage(stepExecutionInfo, jsonArgs, stepHelp, isPartial) =>

      val s = sender()
      val args = parseArgs[UpdateJobRelatedPropertiesStepArgs](jsonArgs)
      val stepMode = args.stepMode
      val allFields = getFieldPropertiesInternal(args.fieldProperties, args.defaultValues)
      val (visibleFields, _) = allFields.partition(_.visible)

      // A partial request sends the prompt with an empty template id and no property details,
      // without reading the job.
      if (isPartial) {
        val msg = UpdateJobRelatedPropertiesStepInfoRequiredNotificationMessage(stepExecutionInfo.jobId, stepExecutionInfo.stepId, "", "StepRunning", AllowedAction.ValueSet(AllowedAction.Cancel), stepHelp.helpText, args.prompt, args.stepMode, Seq(), args.canComment, args.commentRequired)
        s ! StepInfoRequiredMessage(stepExecutionInfo, msg)
      } else {
        // With no visible fields this build cannot find any property and fails, so the sender gets
        // an error rather than an empty prompt.
        Try(buildPropertyDetails(stepExecutionInfo, stepMode, visibleFields))
          .tryToFuture
          .andThen {
            case Success(details) =>
              logger.trace(s"Successfully built property details for visible properties, details=$details")
              val msg = UpdateJobRelatedPropertiesStepInfoRequiredNotificationMessage(stepExecutionInfo.jobId, stepExecutionInfo.stepId, details._1, "StepRunning", AllowedAction.ValueSet(AllowedAction.Cancel), stepHelp.helpText, args.prompt, args.stepMode, details._2, args.canComment, args.commentRequired)
              s ! StepInfoRequiredMessage(stepExecutionInfo, msg)
            case Failure(e) =>
              logger.warn(s"Failed to build property details for visible properties", e)
              s ! StepErrorMessage(stepExecutionInfo, getErrorCode(e, "FailedToBuildPropertyDetails"))
          }
      }

    // Receives the user's answer. The step is marked running first, and the hidden fields are
    // recomputed from the args because the earlier message kept no state.
    case StepInfoReceivedMessage(stepExecutionInfo, stepResponse, jsonArgs) =>

      logger.trace(s"StepInfoReceivedMessage, stepResponse=$stepResponse, jsonArgs=$jsonArgs")
      val args = parseArgs[UpdateJobRelatedPropertiesStepArgs](jsonArgs)
      val s = sender()
      logger.trace(s"Got job properties for step ${stepExecutionInfo.stepId} on job ${stepExecutionInfo.jobId}")
      sender() ! StepRunningMessage(stepExecutionInfo, AllowedAction.ValueSet())

      val allFields = getFieldPropertiesInternal(args.fieldProperties, args.defaultValues)
      val (_, nonVisibleFields) = allFields.partition(_.visible)

      stepResponse match {
        case PropertyResponseStepInfo(_, _, edits, maybeComment) =>
          // The comment is resolved against the canComment and commentRequired flags before any
          // data is written.
          val comment = getComment(maybeComment, args.canComment, args.commentRequired, stepExecutionInfo)
          // Every returned identifier must match a configured field under CaseInsensitiveOrdered;
          // one unknown identifier rejects the whole response with InvalidEdits, and the throw
          // then hands the actor to its supervisor.
          if (!edits.map(_.identifier).forall(i => TreeSet(args.fieldProperties: _*)(CaseInsensitiveOrdered).contains(i))) {
            // Make sure that all edits are recognized in the configured field properties
            s ! StepErrorMessage(stepExecutionInfo, "InvalidEdits")
            throw new Exception
          } else {
            // Branch based on StepMode
            args.stepMode match {
              case StepMode.View =>
                // View writes no property values: the client echoes each shown entry's uniqueId,
                // and the distinct ids become the step output as a JSON array.
                val uniqueIds: Set[String] = edits.flatMap(_.uniqueId).toSet
                if (uniqueIds.isEmpty) {
                  // there are no unique ids in View mode, this is a problem...
                  logger.warn(s"No uniqueIds returned from step response")
                  s ! StepErrorMessage(stepExecutionInfo, "MissingUniqueIds")
                } else {
                  // creating comment in view mode because we do not update anything
                  val newCommentId: Option[String] = saveComment(comment, stepExecutionInfo)
                  // Only the comment is saved in View mode; its id goes into the step outputs next
                  // to the viewed ids.
                  val outputs: Option[Seq[DefaultStepOutput]] = Some(Seq(DefaultStepOutput(Some(Json.toJson(uniqueIds).toString()))))
                  val stepOutputs: Option[StepOutputs] = Some(StepOutputs(outputs = outputs, commentId = newCommentId))
                  s ! StepFinishedMessage(stepExecutionInfo, stepOutputs = stepOutputs)
                }
              // Create always adds new rows; hidden fields are merged in first through a self
              // message, otherwise the user's edits go straight to the add.
              case StepMode.Create =>
                if (nonVisibleFields.nonEmpty) {
                  self ! new BuildNonVisiblePropertyDetailsAndProcess(stepExecutionInfo, args.stepMode, nonVisibleFields, edits, comment, s)
                } else {
                  logger.trace(s"Did not find any non-visible properties, apply edits from step info response only")
                  self ! new AddNewEntriesMessage(stepExecutionInfo, edits, comment, s)
                }
              // Edit follows the same split as Create, but a table may have its latest existing
              // row updated instead of getting a new one.
              case StepMode.Edit =>
                if (nonVisibleFields.nonEmpty) {
                  self ! new BuildNonVisiblePropertyDetailsAndProcess(stepExecutionInfo, args.stepMode, nonVisibleFields, edits, comment, s)
                } else {
                  logger.trace(s"Did not find any non-visible properties, apply edits from step info response only")
                  self ! new AddNewOrUpdateExistingEntriesMessage(stepExecutionInfo, edits, comment, s)
                }
            }
          }
        // Any other response type is rejected with InvalidResponse, and the throw fails this
        // message in the actor.
        case other =>
          logger.trace(s"Received $other instead")
          sender() ! StepErrorMessage(stepExecutionInfo, "InvalidResponse")
          throw new Exception
      }

    // Builds the hidden fields' values, appends them after the user's edits and routes the
    // combined edits by mode. The sender travels in the message because sender() for a self-sent
    // message is this actor.
    case BuildNonVisiblePropertyDetailsAndProcess(stepExecutionInfo, stepMode, nonVisibleFields, visibleFields, comment, originalSender) =>

      logger.trace(s"Building property details for non-visible properties: ${nonVisibleFields.map(_.identifier).mkString(",")}")
      Try(buildPropertyDetails(stepExecutionInfo, stepMode, nonVisibleFields))
        .tryToFuture
        .andThen {
          case Success(details) =>
            logger.trace(s"Successfully built property details for non-visible properties, details=$details")
            // Each hidden detail becomes a response with its resolved value and its uniqueId; in
            // Edit with an existing row that id is the latest row's id, so the table is later
            // updated rather than given a new row.
            val nonVisibleResponses = details._2.map { prop =>
              PropertyResponse(prop.identifier, prop.value, uniqueId = prop.uniqueId)
            }
            val edits: Seq[PropertyResponse] = if (visibleFields.nonEmpty) {
              logger.trace(s"Applying edits for visible and non-visible fields")
              visibleFields ++ nonVisibleResponses
            } else {
              logger.trace(s"Applying edits for non-visible fields")
              nonVisibleResponses
            }
            logger.trace(s"Applying edits=$edits")

            //can fail if editing a basic property
            Try(filterRelatedPropertyFields(edits)) match {
              case Success(relPropEdits) =>
                stepMode match {
                  case StepMode.Create =>
                    self ! new AddNewEntriesMessage(stepExecutionInfo, relPropEdits, comment, originalSender)
                  case StepMode.Edit =>
                    self ! new AddNewOrUpdateExistingEntriesMessage(stepExecutionInfo, relPropEdits, comment, originalSender)
                  // View never writes, so a build request in View mode ends in ViewModeEdits; the
                  // sender learns of it through StepErrorMessage, as the throw happens in a Future
                  // callback outside receive.
                  case StepMode.View =>
                    logger.warn(s"No edits to update while in $stepMode mode")
                    originalSender ! StepErrorMessage(stepExecutionInfo, "ViewModeEdits")
                    throw new Exception(s"No edits to update while in $stepMode mode")
                }
              case Failure(e) =>
                logger.warn(s"Failed to filter related property fields", e)
                originalSender ! StepErrorMessage(stepExecutionInfo, getErrorCode(e))
                throw new Exception
            }
          // Unlike the prompt path, a failure here always reports FailedToBuildPropertyDetails,
          // whatever the exception type.
          case Failure(e) =>
            logger.warn(s"Failed to build property details for non-visible properties", e)
            originalSender ! StepErrorMessage(stepExecutionInfo, "FailedToBuildPropertyDetails")
        }

    // Writes one new row per table from the edits. On success the comment is saved and the step
    // finishes with a JSON array of the new rows' unique id values; any failure is mapped through
    // getErrorCode.
    case AddNewEntriesMessage(stepExecutionInfo, edits, comment, originalSender) =>

      logger.debug(s"Creating new entries for edits=$edits")
      addNewEntries(stepExecutionInfo, edits)
        .andThen {
          case Success((allSuccess, globalIds)) =>

            logger.trace(s"Created new entries, allSuccess=$allSuccess, globalIds=${globalIds.mkString(", ")}")
            // An implicit request context from the org token and item id is put in scope before
            // saveComment is called.
            implicit val ctx = RequestContext(stepExecutionInfo.orgInfo.token, stepExecutionInfo.itemId)

            val newCommentId: Option[String] = saveComment(comment, stepExecutionInfo)
            val outputs: Option[Seq[DefaultStepOutput]] = Some(Seq(DefaultStepOutput(Some(Json.toJson(globalIds).toString()))))
            val stepOutputs: Option[StepOutputs] = Some(StepOutputs(outputs = outputs, commentId = newCommentId))
            originalSender ! StepFinishedMessage(stepExecutionInfo, stepOutputs = stepOutputs)

          case Failure(e) =>
            logger.warn(s"Failed to create new entries", e)
            originalSender ! StepErrorMessage(stepExecutionInfo, getErrorCode(e))
        }

    // Same flow as AddNewEntriesMessage, but tables whose edits carry a uniqueId have that row
    // updated; the output lists added ids followed by updated ids.
    case AddNewOrUpdateExistingEntriesMessage(stepExecutionInfo, edits, comment, originalSender) =>

      logger.debug(s"Creating new entries or updating entries for edits=$edits")
      addNewOrUpdateExistingEntries(stepExecutionInfo, edits)
        .andThen {
          case Success((allSuccess, globalIds)) =>

            logger.trace(s"Created new or update existing entries, allSuccess=$allSuccess, globalIds=${globalIds.mkString(", ")}")
            implicit val ctx = RequestContext(stepExecutionInfo.orgInfo.token, stepExecutionInfo.itemId)

            val newCommentId: Option[String] = saveComment(comment, stepExecutionInfo)
            val outputs: Option[Seq[DefaultStepOutput]] = Some(Seq(DefaultStepOutput(Some(Json.toJson(globalIds).toString()))))
            val stepOutputs: Option[StepOutputs] = Some(StepOutputs(outputs = outputs, commentId = newCommentId))
            originalSender ! StepFinishedMessage(stepExecutionInfo, stepOutputs = stepOutputs)

          case Failure(e) =>
            logger.warn(s"Failed to create new or update existing entries", e)
            originalSender ! StepErrorMessage(stepExecutionInfo, getErrorCode(e))
        }

  }

  /**
    * For the specified edits, filter the fields and return only [[PropertyResponse]] objects that correspond to properties
    * in tables other than the Jobs table. If any non-related property fields are found matching an edit, throw an exception
    *
    * @param edits candidate property edits
    * @return filtered property edits
    */
  private def filterRelatedPropertyFields(edits: Seq[PropertyResponse]): Seq[PropertyResponse] = {
    // Partitions by the table part from fieldSplitter, keeping the order of the related edits.
    // Example: edits on two related tables pass through unchanged, while one more edit whose table
    // equals the jobs table constant makes the whole call throw.
    val (relPropFields, jobPropFields) = edits.partition { field =>
      val (tableName, _) = extPropertiesUtils.fieldSplitter(field.identifier)
      tableName != WorkflowConstants.Tables.jobs
    }
    if (jobPropFields.nonEmpty) {
      // We do not support updating job basic properties in this step...
      throw new BasicPropertyUpdateException("Updates to job basic properties are not supported")
    }
    logger.trace(s"relPropFields: ${relPropFields.map(_.identifier).mkString(", ")}")
    relPropFields
  }

  /**
    * For the specified properties fields, build the [[JobPropertyDetails]] which represent those fields by populating them
    * with default/existing values that are stored on the job entries.
    *
    * @param stepExecutionInfo step information
    * @param stepMode step mode, View, Edit, Create
    * @param fieldProperties field properties to fetch property details for
    * @return job template id and the built property details
    */
  private def buildPropertyDetails(stepExecutionInfo: StepExecutionInfo, stepMode: StepMode, fieldProperties: Seq[FieldPropertyInternal]): Future[(String, Seq[JobPropertyDetails])] = {

    // The implicit context carries the org token and item id to getJobDataStoreItems.
    implicit val ctx = RequestContext(stepExecutionInfo.orgInfo.token, stepExecutionInfo.itemId)
    val fieldIdentifiers = fieldProperties.map(_.identifier)
    logger.trace(s"Building property details for ${fieldIdentifiers.mkString(",")}")

    // This check throws before any Future is created, which is why every caller wraps the call in
    // Try.
    val (relPropFields, jobPropFields) = fieldProperties.partition { field =>
      val (tableName, _) = extPropertiesUtils.fieldSplitter(field.identifier)
      tableName != WorkflowConstants.Tables.jobs
    }
    if (jobPropFields.nonEmpty) {
      throw new BasicPropertyUpdateException("Updates to job basic properties not supported")
    }

    logger.trace(s"extPropFields: ${relPropFields.map(_.identifier).mkString(", ")}")
    // The job, template, progress records and diagram arrive together; a throw inside this yield
    // fails the returned Future instead of escaping.
    for ((job, jobTemplate, jobProgress, diagram) <- getJobDataStoreItems(stepExecutionInfo.jobId)) yield {
      val jobRelProps = getRelProperties(relPropFields, job, jobTemplate, stepMode, fieldIdentifiers, jobProgress, diagram, stepExecutionInfo)
      // An empty result, for example when every configured table or property is missing from the
      // job or template, or every field is hidden in View mode, fails the build.
      if (jobRelProps.isEmpty) {
        //none of the configured fields could be expanded into a property
        throw new WorkflowException(s"Missing job related properties")
      }
      (jobTemplate.jobTemplateId, jobRelProps)
    }
  }

  /**
    * Add new related property entries based on the the specified property edits.
    *
    * @param stepExecutionInfo step metadata
    * @param edits property edits to apply
    * @return tuple of (all entries successful, array of add entry ids)
    */
  private def addNewEntries(stepExecutionInfo: StepExecutionInfo, edits: Seq[PropertyResponse]): Future[(Boolean, Seq[String])] = {

    implicit val ctx = RequestContext(stepExecutionInfo.orgInfo.token, stepExecutionInfo.itemId)
    val fieldIdentifiers = edits.map(_.identifier)
    val jobId = stepExecutionInfo.jobId
    logger.trace(s"Creating new entries for ${fieldIdentifiers.mkString(",")}")

    // The job is read first to get its template id, then the template; the '=' steps below run
    // inside the template Future, so their throws become a failed Future.
    for {
      job <- jobsDB.getJobBasic(jobId)
      jobTemplate <- configDB.getJobTemplate(job.jobTemplateId)

      // build up group edits by tableName
      relPropFields = filterRelatedPropertyFields(edits)
      // Groups edits by table; each table yields one RelatedPropertyAdd holding a single new row.
      // Example: if fieldSplitter gives table T for two edits and U for a third, there are two
      // adds, a T row with both values and a U row with one.
      editsByTables = relPropFields
        .map { p =>
          val (tableName, propertyName) = extPropertiesUtils.fieldSplitter(p.identifier)
          (tableName, (propertyName, p))
        }
        .groupBy(_._1)
        .mapValues(_.map(_._2))

      // convert edits to table adds and build the related property add maps for the job
      addEntries: Seq[RelatedPropertyAdd] = editsByTables.map { case (tableName, fields) =>
        RelatedPropertyAdd(tableName, Seq(RelatedPropertyAddEntry(fields.map { case (prop, field) => PropertyEntry(prop, field.value) })))
      }.toSeq

      (relAddPropMap, relAddTableIdMap, relAddSuccess) = extPropertiesUtils.buildRelatedAddMap(jobTemplate, Some(addEntries))
      // A false validation flag from buildRelatedAddMap becomes InvalidArgumentException, reported
      // as UpdatePropertiesValidationError.
      _ = if (!relAddSuccess) throw InvalidArgumentException(s"Validation error occurred when validating ${fieldIdentifiers.mkString(",")}")
      // An empty add map means nothing could be written, which is treated as a failure.
      _ = if (relAddPropMap.isEmpty) {
        logger.warn(s"Failed to build add entry map for properties=${fieldIdentifiers.mkString(",")}")
        throw new WorkflowException(s"Failed to build add entry map for properties")
      }

      // apply new related property entries to job
      (relAllSuccess, relUpdatedTableIds) <- jobsDB.updateRelatedProperties(jobId, relAddPropMap, Map.empty, Map.empty)

    } yield {
      // Success needs every table to succeed and at least one table id back; otherwise the Future
      // fails and the sender gets FailedToUpdateProperties.
      if (relAllSuccess && relUpdatedTableIds.nonEmpty) {
        logger.trace(s"Added new job related property entries successfully!")

        val tableNames = addEntries.map(_.tableName)
        // record each updated table in the job history
        tableNames.foreach { tableName =>
          // One history entry is sent per table in the add list, naming that table.
          jobHistoryEngine ! JobHistoryMessage(stepExecutionInfo.jobId, Some(stepExecutionInfo.stepId), stepExecutionInfo.orgInfo.user.username, JobHistoryAction.Updated, Some(s"Table: $tableName updated"), ctx)
        }
        // For each returned table id, relAddTableIdMap gives the table's unique id field name as
        // its second element, and the new row's value for that field, matched ignoring case, is
        // collected. Table ids missing from the map and fields without a value add nothing.
        val uniqueIdValues = relUpdatedTableIds.flatMap { tableId =>
          val maybeTableInfo = relAddTableIdMap.get(tableId)
          maybeTableInfo.map { tableInfo =>
            val uniqueIdName = tableInfo._2
            val propFields = relAddPropMap.get(tableId).map(_.flatten).getOrElse(Seq())
            propFields.filter(_.propertyName.equalsIgnoreCase(uniqueIdName)).map(_.value)
          }
        }.flatten.flatten
        (relAllSuccess, uniqueIdValues)
      } else {
        logger.warn(s"Failed to add new entries to job, relAddPropMap=$relAddPropMap")
        throw new WorkflowException(s"Failed to add new entries to job")
      }
    }

  }

  /**
    * Add new or update existing related property entries on the job with the specified property edits.
    *
    * @param stepExecutionInfo step metadata
    * @param edits property edits to apply
    * @return tuple of (all entries successful, array of add/update entry ids)
    */
  private def addNewOrUpdateExistingEntries(stepExecutionInfo: StepExecutionInfo, edits: Seq[PropertyResponse]): Future[(Boolean, Seq[String])] = {

    implicit val ctx = RequestContext(stepExecutionInfo.orgInfo.token, stepExecutionInfo.itemId)
    val fieldIdentifiers = edits.map(_.identifier)
    val jobId = stepExecutionInfo.jobId
    logger.trace(s"Creating new entries for ${fieldIdentifiers.mkString(",")}")

    // Reads the job and template as addNewEntries does; the grouped edits are then split per table
    // into updates and adds.
    for {
      job <- jobsDB.getJobBasic(jobId)
      jobTemplate <- configDB.getJobTemplate(job.jobTemplateId)

      // build up group edits and updates by tableName
      relPropFields = filterRelatedPropertyFields(edits)
      editsByTables = relPropFields
        .map { p =>
          val (tableName, propertyName) = extPropertiesUtils.fieldSplitter(p.identifier)
          (tableName, (propertyName, p))
        }
        .groupBy(_._1)
        .mapValues(_.map(_._2))
      (updates, adds) = editsByTables.partition(x => !x._2.flatMap(_._2.uniqueId).isEmpty)

      // convert edits to table adds and build the related property add maps for the job
      addEntries: Seq[RelatedPropertyAdd] = adds.map { case (tableName, fields) =>
        RelatedPropertyAdd(tableName, Seq(RelatedPropertyAddEntry(fields.map { case (prop, field) => PropertyEntry(prop, field.value) })))
      }.toSeq

      (relAddPropMap, relAddTableIdMap, addEntrySuccess) = extPropertiesUtils.buildRelatedAddMap(jobTemplate, Some(addEntries))

      // convert edits to table updates and build the related property update maps for the job
      updateEntries: Seq[RelatedPropertyUpdate] = updates.map { case (tableName, fields) =>
        // The first uniqueId in the group names the row, and every field in that group is written
        // to it.
        val uniqueId = fields.flatMap(_._2.uniqueId).headOption.getOrElse(throw new WorkflowException(s"Invalid unqiueId for update"))
        val rowEntry: Seq[PropertyEntry] = fields.map { case (prop, field) => PropertyEntry(prop, field.value) }
        RelatedPropertyUpdate(tableName, Seq(RelatedPropertyUpdateEntry(uniqueId, rowEntry)))
      }.toSeq

      (relUpdatePropMap, relUpdateTableIdToNameMap, updateSuccess) = extPropertiesUtils.buildRelatedUpdateMap(jobTemplate, Some(updateEntries))
      // Either validation flag being false fails the whole write with InvalidArgumentException
      // before anything is sent to the store.
      _ = if (!(addEntrySuccess && updateSuccess)) throw InvalidArgumentException(s"Validation error occurred when validating ${fieldIdentifiers.mkString(",")}")

      // The write goes ahead if at least one of the two maps has entries.
      _ = if (relAddPropMap.isEmpty && relUpdatePropMap.isEmpty) {
        logger.warn(s"Failed to build add/update entry map for properties=${fieldIdentifiers.mkString(",")}")
        throw new WorkflowException(s"Failed to build add entry map for properties")
      }

      // apply new and updated related property entries to job
      (relAllSuccess, relUpdatedTableIdResults) <- jobsDB.updateRelatedProperties(jobId, relAddPropMap, relUpdatePropMap, Map.empty)

    } yield {

      // No table ids back means nothing was written, which fails the Future.
      if (relUpdatedTableIdResults.isEmpty) {
        logger.warn(s"Failed to add new or update existing related properties to job, relAddPropMap=$relAddPropMap")
        throw new WorkflowException(s"Failed to add new or update existing related properties for job $jobId")
      }

      // A partial write is only logged: the result still succeeds, with relAllSuccess false and
      // ids only from the tables that were written.
      if (!relAllSuccess) {
        logger.warn(s"Not all tables updated with new entries for job, updated table Ids=${relUpdatedTableIdResults.mkString(", ")}")
      }

      // History names every add and update table on full success; otherwise only tables whose ids
      // came back, looked up in both id maps and deduplicated.
      val tableNames = if (relAllSuccess) {
        addEntries.map(_.tableName) ++ updateEntries.map(_.tableName)
      } else {
        (relAddTableIdMap.filter(t => relUpdatedTableIdResults.contains(t._1)).map(_._2._1) ++ relUpdateTableIdToNameMap.filter(t => relUpdatedTableIdResults.contains(t._1)).map(_._2)).toSet
      }
      // record each updated table in the job history
      tableNames.foreach { tableName =>
        jobHistoryEngine ! JobHistoryMessage(stepExecutionInfo.jobId, Some(stepExecutionInfo.stepId), stepExecutionInfo.orgInfo.user.username, JobHistoryAction.Updated, Some(s"Table: $tableName updated"), ctx)
      }

      // Added ids are gathered the same way as in addNewEntries.
      val addedUniqueIds = relUpdatedTableIdResults.flatMap { tableId =>
        val maybeTableInfo = relAddTableIdMap.get(tableId)
        maybeTableInfo.map { tableInfo =>
          val uniqueIdName = tableInfo._2
          val propFields = relAddPropMap.get(tableId).map(_.flatten).getOrElse(Seq())
          propFields.filter(_.propertyName.equalsIgnoreCase(uniqueIdName)).map(_.value)
        }
      }.flatten.flatten
      // Updated ids are the first element of each entry in the update map, taken only for tables
      // whose ids came back.
      val updatedUniqueIds = relUpdatePropMap.filter(t => relUpdatedTableIdResults.contains(t._1)).flatMap(t => t._2.map(_._1))

      (relAllSuccess, addedUniqueIds ++ updatedUniqueIds)

    }

  }

  /**
    * For the specified field properties, fetch the property details for properties that are contained in the Related Tables
    * for the Job. If an existing value cannot be found, attempt to pick a default value
    *
    * @param propFields      field properties to process
    * @param job             job
    * @param jobTemplate     job template
    * @param stepMode        step mode
    * @param fieldProperties array of field properties being processed
    * @param jobProgress     job progress records
    * @param diagram         workflow diagram
    * @return populated job property details
    */
  private def getRelProperties(propFields: Seq[FieldPropertyInternal],
                               job: DataStoreJob,
                               jobTemplate: DataStoreJobTemplate,
                               stepMode: StepMode,
                               fieldProperties: Seq[String],
                               jobProgress: LatestJobProgressRecords,
                               diagram: DataStoreWorkflowDiagram,
                               stepExecutionInfo: StepExecutionInfo): Seq[JobPropertyDetails] = {

    // The job's related tables keyed by name under CaseInsensitiveOrdered, so lookups match
    // configured table names whatever their case; a job with no related properties fails the
    // build.
    val jobRelProps: TreeMap[String, JobRelatedPropertyTable] = TreeMap(job.relatedProperties
      .getOrElse(throw new WorkflowException(s"Missing Related Properties"))
      .map { relPropTable => relPropTable.tableName -> relPropTable }: _*)(CaseInsensitiveOrdered)

    // The template's table definitions split into one-to-many tables, which this step handles, and
    // the rest; a template with no definitions fails the build.
    val (relPropTables, extPropTables) = {
      jobTemplate.extendedPropertyTableDefinitions
        .getOrElse(throw new WorkflowException(s"Missing Related Table Definitions"))
        .partition(relPropDef => DataStoreExtendedPropertyTableDefinition.isOneToMany(relPropDef.relationshipType))
    }

    val relPropTableDefs: TreeMap[String, DataStoreExtendedPropertyTableDefinition] = TreeMap(relPropTables
      .map { relPropDef => relPropDef.tableName -> relPropDef }: _*)(CaseInsensitiveOrdered)
    // Throws when the template has no one-to-many table, whatever fields are configured.
    if (relPropTableDefs.isEmpty) {
      throw new WorkflowException(s"Missing Related Table Definitions")
    }
    val extPropTableNames: Seq[String] = extPropTables.map(_.tableName)

    // Separate field properties by Table Name
    // -> We want to consolidate all operations on a single table, regardless of stepMode
    val propFieldsByTable: Map[String, Seq[(String, FieldPropertyInternal)]] = propFields.map { field =>
      val (tableName, propertyName) = extPropertiesUtils.fieldSplitter(field.identifier)
      (tableName, (propertyName, field))
    }.groupBy(_._1).mapValues(_.map(_._2))

    // Short-circuit if we have configured field properties on extended properties, which are invalid in this step
    val hasExtPropsConfigured = propFieldsByTable.keySet.exists(extPropTableNames.contains)
    if (hasExtPropsConfigured) {
      throw new WorkflowException(s"Extended properties 1-1 cannot be updated in the step")
    }

    // Now branch based on stepMode
    stepMode match {
      case StepMode.View =>
        getPropertyDetailsForView(fieldProperties, propFieldsByTable, jobRelProps, relPropTableDefs)

      case StepMode.Create =>
        getPropertyDetailsForCreateEdit(isCreateNew = true, job, fieldProperties, propFieldsByTable, jobRelProps, relPropTableDefs, jobProgress, diagram, stepExecutionInfo)

      case StepMode.Edit =>
        getPropertyDetailsForCreateEdit(isCreateNew = false, job, fieldProperties, propFieldsByTable, jobRelProps, relPropTableDefs, jobProgress, diagram, stepExecutionInfo)

    }

  }

  /**
   * Builds details for visible fields from each table's most recent row, giving each detail the
   * row's id as uniqueId so the client can return it; position is the identifier's index in
   * fieldProperties, or -1 if absent.
   */
  private def getPropertyDetailsForView(fieldProperties: Seq[String],
                                        propFieldsByTable: Map[String, Seq[(String, FieldPropertyInternal)]],
                                        jobRelProps: TreeMap[String, JobRelatedPropertyTable],
                                        relPropTableDefs: TreeMap[String, DataStoreExtendedPropertyTableDefinition]): Seq[JobPropertyDetails] = {

    propFieldsByTable.toSeq.flatMap { case (tableName, fields) =>

      logger.trace(s"Processing related property table $tableName")

      (jobRelProps.get(tableName), relPropTableDefs.get(tableName)) match {
        case (Some(relatedPropTable), Some(relatedPropTableDef)) =>

          // in View mode, we default to taking the most recent table entry
          if (relatedPropTable.entries.isEmpty) {
            // A configured table with no rows fails the whole build, not just that table.
            throw new WorkflowException(s"Unable to view related properties from table $tableName, no entries exist")
          }
          // The most recent row is chosen by createdDate with dateTimeOrdering.
          val entry: JobRelatedPropertyEntry = relatedPropTable.entries.maxBy(_.createdDate)(DateHelpers.dateTimeOrdering)

          fields.flatMap { case (propertyName, field) =>
            logger.trace(s"Processing related property: identifier=${field.identifier}, value=${field.value}, inputType=${field.inputType}")
            val identifier = field.identifier

            // we always want to skip any non-visible properties in this step...
            val nonVisibleProp = !field.visible

            // Property value and definition are both matched by name ignoring case; a field
            // missing either, or a hidden field, yields no detail.
            val maybeRelatedProp = entry.properties.find(_.propertyName.equalsIgnoreCase(propertyName))
            val maybeRelatedPropDef = relatedPropTableDef.extendedPropertyDefinitions.find(_.propertyName.equalsIgnoreCase(propertyName))

            if (maybeRelatedProp.isDefined && maybeRelatedPropDef.isDefined && !nonVisibleProp) {
              val relatedProp = maybeRelatedProp.get
              val relatedPropDef = maybeRelatedPropDef.get
              val dataType = DataStoreExtendedPropertyDefinition.convertToDataType(relatedPropDef.dataType)
              // required is stored as a number, and any non-zero value means required.
              Seq(JobPropertyDetails(identifier, relatedPropDef.propertyAlias, relatedPropDef.required != 0, relatedProp.value.map(_.toString), dataType, relatedPropDef.domain.map(_.`type`), fieldProperties.indexOf(identifier), relatedPropDef.fieldLength, uniqueId = Some(entry.id)))
            } else {
              // Hidden fields are skipped silently; only a missing value or definition is logged.
              if (!(maybeRelatedProp.isDefined && maybeRelatedPropDef.isDefined)) {
                logger.warn(s"Could not find ${field.identifier}")
              }
              Seq()
            }

          }

        // A table absent from the job or from the one-to-many definitions contributes nothing.
        case _ =>
          logger.warn(s"Could not find related table $tableName")
          Seq()
      }

    }

  }

  /**
   * Builds details for Create and Edit fields, visible or hidden, resolving each value from the
   * chosen row, the configured override or the template default; uniqueId is set only when an Edit
   * row was found, which later decides update versus add.
   */
  private def getPropertyDetailsForCreateEdit(isCreateNew: Boolean,
                                              job: DataStoreJob,
                                              fieldProperties: Seq[String],
                                              propFieldsByTable: Map[String, Seq[(String, FieldPropertyInternal)]],
                                              jobRelProps: TreeMap[String, JobRelatedPropertyTable],
                                              relPropTableDefs: TreeMap[String, DataStoreExtendedPropertyTableDefinition],
                                              jobProgress: LatestJobProgressRecords,
                                              diagram: DataStoreWorkflowDiagram,
                                              stepExecutionInfo: StepExecutionInfo): Seq[JobPropertyDetails] = {

    propFieldsByTable.toSeq.flatMap { case (tableName, overrides) =>

      logger.trace(s"Processing related property table $tableName")

      (jobRelProps.get(tableName), relPropTableDefs.get(tableName)) match {
        case (Some(relatedPropTable), Some(relatedPropTableDef)) =>

          // Create never reads existing rows; Edit uses the most recent row if the table has any,
          // and with none behaves like Create.
          val maybeJobEntry: Option[JobRelatedPropertyEntry] = if (!isCreateNew && relatedPropTable.entries.nonEmpty) {
            Some(relatedPropTable.entries.maxBy(_.createdDate)(DateHelpers.dateTimeOrdering))
          } else {
            None
          }
          logger.trace(s"Possible job entry for table $tableName: $maybeJobEntry")

          overrides.flatMap { case (propertyName, overrideField) =>

            logger.trace(s"Processing override related property: identifier=${overrideField.identifier}, value=${overrideField.value}, inputType=${overrideField.inputType}")
            val identifier = overrideField.identifier

            val nonVisibleProp = !overrideField.visible

            // A field with no matching property definition, matched by name ignoring case, is
            // skipped.
            val maybePropDef = relatedPropTableDef.extendedPropertyDefinitions.find(_.propertyName.equalsIgnoreCase(propertyName))

            if (maybePropDef.isDefined) {
              val propDef = maybePropDef.get
              val dataType = DataStoreExtendedPropertyDefinition.convertToDataType(propDef.dataType)
              val required: Boolean = propDef.required != 0

              // A hidden required field cannot be left empty by its override: if an override is
              // set but hasValue rejects its value, the build fails with InvalidArgumentException.
              if (nonVisibleProp && required && overrideField.hasValueOverride && !extPropertiesUtils.hasValue(overrideField.value)) {
                logger.warn(s"Override value '${overrideField.value}' is invalid for non-visible required property $identifier")
                throw InvalidArgumentException(s"Override value is invalid for non-visible required property $identifier")
              }

              // The current value holder for this property on the chosen row, if any.
              val maybeJobEntryProp: Option[JobExtendedProperty[_]] = maybeJobEntry.flatMap(_.properties.find(_.propertyName.equalsIgnoreCase(propertyName)))
              // Value order: a visible field with a current row value and no usable override value
              // keeps the row value; else a set override is resolved by getOverrideValue, falling
              // back to the row value when a row exists or the template default when not; else the
              // row value if the property is on the row, or the template default. Example: Edit,
              // visible field, row value 5, no override value gives "5".
              val propValue: Option[String] = (if (overrideField.visible && maybeJobEntryProp.isDefined && !extPropertiesUtils.hasValue(overrideField.value)) {
                logger.trace(s"Using current job value=${maybeJobEntryProp.get.value}")
                maybeJobEntryProp.get.value
              } else if (overrideField.hasValueOverride) {
                // if we have a propValueOverride, process it and return an updated value or default value if needed
                logger.trace(s"Property override is defined: value=${overrideField.value}, type=${overrideField.inputType}")
                // If the override has no value at all, flatMap gives None and no fallback is
                // tried.
                overrideField.value.flatMap { value =>
                  val maybeOverrideValue = getOverrideValue(job, Some(relatedPropTableDef), propertyName, dataType, value, overrideField.inputType, jobProgress, diagram, stepExecutionInfo)
                  val maybeJobEntryPropValue = maybeJobEntryProp.flatMap(_.value.map(_.toString))
                  val maybeTableDefDefaultValue = propDef.defaultValue
                  logger.trace(s"maybeOverrideValue=$maybeOverrideValue")
                  logger.trace(s"maybeJobEntryPropValue=$maybeJobEntryPropValue")
                  logger.trace(s"propDef.defaultValue=${propDef.defaultValue}")
                  maybeOverrideValue.orElse(if (maybeJobEntry.isDefined) maybeJobEntryPropValue else maybeTableDefDefaultValue)
                }
              } else {
                // otherwise check if we have an existing job property value (and use that)
                if (maybeJobEntryProp.isDefined) {
                  logger.trace(s"Using current job value=${maybeJobEntryProp.get.value}")
                  maybeJobEntryProp.get.value
                } else {
                  logger.trace(s"Using job template default value=${propDef.defaultValue}")
                  propDef.defaultValue
                }
              }).map(_.toString)
              logger.trace(s"propValue=$propValue")

              // uniqueId is the Edit row's id or None; position is the identifier's index in
              // fieldProperties.
              Seq(JobPropertyDetails(identifier, propDef.propertyAlias, propDef.required != 0, propValue, dataType, propDef.domain.map(_.`type`), fieldProperties.indexOf(identifier), propDef.fieldLength, uniqueId = maybeJobEntry.map(_.id)))
            } else {
              logger.warn(s"Could not find $identifier")
              Seq()
            }

          }

        // A table absent from the job or from the one-to-many definitions contributes nothing.
        case _ =>
          logger.warn(s"Could not find related table $tableName")
          Seq()

      }

    }

  }

  /** Internal message class for sending results from user input */
  private case class BuildNonVisiblePropertyDetailsAndProcess(stepExecutionInfo: StepExecutionInfo, stepMode: StepMode, nonVisibleFields: Seq[FieldPropertyInternal], visibleFields: Seq[PropertyResponse], comment: Option[JobComment], originalSender: ActorRef)

  /** Internal message class for sending results from user input */
  private case class UpdatePropertiesMessage(stepExecutionInfo: StepExecutionInfo, extPropEditsMap: Map[String, Seq[PropertyField]], extPropEdits: Seq[PropertyResponse], jobPropEdits: Seq[PropertyResponse], ctx: RequestContext, originalSender: ActorRef)

  /** Internal message class for sending results from user input */
  private case class AddNewEntriesMessage(stepExecutionInfo: StepExecutionInfo, extPropEdits: Seq[PropertyResponse], comment: Option[JobComment], originalSender: ActorRef)

  /** Internal message class for sending results from user input */
  private case class AddNewOrUpdateExistingEntriesMessage(stepExecutionInfo: StepExecutionInfo, extPropEdits: Seq[PropertyResponse], comment: Option[JobComment], originalSender: ActorRef)

  /** Internal error class for failed basic property update attempts */
  private case class BasicPropertyUpdateException(msg: String) extends Exception(msg)

}
