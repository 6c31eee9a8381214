/*
 * Runs the step that shows chosen job properties to a user, or fills them in without asking, and
 * then writes the edits. An execute request either prompts with details for the visible fields or,
 * when every field is hidden, goes straight to resolving the hidden values. The user's reply is
 * checked against the configured fields and merged with those hidden values. Private self-messages
 * then split edits between the jobs table and extended tables, build the extended edit map and
 * perform the writes. Each message carries the original sender, so replies reach the requester
 * rather than this actor.
 */
package esri.workflow.models.steps

import java.time.Instant

import akka.Done
import akka.actor.ActorRef
import esri.workflow.WorkflowConstants.Tables._
import esri.workflow.actors.{JobHistoryMessage, JobPropertyDetails, PropertyResponseStepInfo, UpdateJobPropertiesStepInfoRequiredNotificationMessage}
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.da.{ConfigDB, JobsDB}
import esri.workflow.exceptions._
import esri.workflow.models.ActivityManager
import esri.workflow.models.arcade.ArcadeParser
import esri.workflow.models.da._
import esri.workflow.models.da.diagram.DataStoreWorkflowDiagram
import esri.workflow.models.rest._
import esri.workflow.utils.FutureHelpers._
import esri.workflow.utils.{CaseInsensitiveOrdered, ExtPropertiesUtils, LatestJobProgressRecords, WMXStringUtils}
import javax.inject.{Inject, Named}
import play.api.Logger
import play.api.libs.json._

import scala.collection.immutable.{TreeMap, TreeSet}
import scala.concurrent.Future
import scala.util.{Failure, Success, Try}

class UpdateJobPropertiesStep @Inject()(jobsDB: JobsDB, configDB: ConfigDB, arcadeParser: ArcadeParser, override val stringUtils: WMXStringUtils,
                                        extPropertiesUtils: ExtPropertiesUtils, override val activityManager: ActivityManager,
                                        @Named("jobHistoryActor") jobHistoryEngine: ActorRef)
  extends UpdatePropertiesStepActor(jobsDB, configDB, arcadeParser, extPropertiesUtils) {

  override val logger: Logger = Logger(getClass)

  /**
   * Asks the actor to resolve the hidden fields' values and append them after the given visible
   * edits; originalSender receives every later reply.
   */
  private case class BuildNonVisiblePropertyDetailsAndProcess(stepExecutionInfo: StepExecutionInfo,
                                                              nonVisibleFields: Seq[FieldPropertyInternal],
                                                              visibleFields: Seq[PropertyResponse],
                                                              comment: Option[JobComment],
                                                              originalSender: ActorRef)

  /**
   * The full list of edits, visible and hidden, ready to be split between the jobs table and the
   * extended property tables.
   */
  private case class ProcessStepResponse(stepExecutionInfo: StepExecutionInfo,
                                         responses: Seq[PropertyResponse],
                                         commentTest: Option[JobComment],
                                         originalSender: ActorRef)

  /**
   * Carries the built extended edit map, both edit lists and the request context into the write
   * stage.
   */
  private case class UpdatePropertiesMessage(stepExecutionInfo: StepExecutionInfo,
                                             extPropEditsMap: Map[String, Seq[PropertyField]],
                                             extPropEdits: Seq[PropertyResponse],
                                             jobPropEdits: Seq[PropertyResponse],
                                             comment: Option[JobComment],
                                             ctx: RequestContext,
                                             originalSender: ActorRef)

  override def stepReceive: Receive = {
    case StepExecuteMessage(stepExecutionInfo, jsonArgs, stepHelp) =>
      val stepArgs = parseArgs[UpdateJobPropertiesStepArgs](jsonArgs)
      // The sender is captured before any asynchronous work, because sender() is only meaningful
      // while this message is being handled, and the Future callbacks below run later on another
      // thread.
      val s = sender()

      val allFields: Seq[FieldPropertyInternal] = getFieldPropertiesInternal(stepArgs.fieldProperties, stepArgs.defaultValues)
      val (visibleFields, nonVisibleFields) = allFields.partition(_.visible)
      // A step with no configured fields has nothing to do and ends in error.
      if (allFields.isEmpty) {
        logger.debug("No properties configured in the step")
        s ! StepErrorMessage(stepExecutionInfo, "NoPropertiesToUpdate")
      } else if (visibleFields.isEmpty && nonVisibleFields.nonEmpty) {
        logger.debug(s"All properties are non-visible, updating properties $nonVisibleFields")
        s ! StepRunningMessage(stepExecutionInfo, AllowedAction.ValueSet())
        self ! BuildNonVisiblePropertyDetailsAndProcess(stepExecutionInfo, nonVisibleFields, Seq(), None, s)
      } else {
        logger.trace(s"Found visible properties, building property details for ${visibleFields.map(_.identifier).mkString(",")}")
        // details._1 is the job template id and details._2 the property details, each with its
        // position in the visible field list.
        buildPropertyDetails(stepExecutionInfo, visibleFields).andThen {
          case Success(details) =>
            logger.trace(s"Successfully built property details for visible properties, details=$details")
            val msg = UpdateJobPropertiesStepInfoRequiredNotificationMessage(stepExecutionInfo.jobId, stepExecutionInfo.stepId,
              details._1, msgCode = "StepRunning", allowedActions = AllowedAction.ValueSet(AllowedAction.Cancel), helpText = stepHelp.helpText,
              prompt = stepArgs.prompt, properties = details._2, canComment = stepArgs.canComment, commentRequired = stepArgs.commentRequired)
            s ! StepInfoRequiredMessage(stepExecutionInfo, msg)
          case Failure(e) =>
            logger.warn("Failed to build property details for visible properties", e)
            s ! StepErrorMessage(stepExecutionInfo, "FailedToBuildPropertyDetails")
        }
      }

    case GetInfoRequiredMessage(stepExecutionInfo, jsonArgs, stepHelp, isPartial) =>
      val s = sender()
      val stepArgs = parseArgs[UpdateJobPropertiesStepArgs](jsonArgs)

      // A partial request returns the prompt and comment settings without loading the job, so the
      // template id is empty and no properties are listed.
      if (isPartial) {
        val msg = UpdateJobPropertiesStepInfoRequiredNotificationMessage(stepExecutionInfo.jobId, stepExecutionInfo.stepId,
          "", msgCode = "StepRunning", allowedActions = AllowedAction.ValueSet(AllowedAction.Cancel), helpText = stepHelp.helpText,
          prompt = stepArgs.prompt, properties = Seq(), canComment = stepArgs.canComment, commentRequired = stepArgs.commentRequired)
        s ! StepInfoRequiredMessage(stepExecutionInfo, msg)
      } else {
        // Otherwise the visible details are rebuilt the same way as on execute, so the prompt
        // reflects the job's current values.
        val allFields: Seq[FieldPropertyInternal] = getFieldPropertiesInternal(stepArgs.fieldProperties, stepArgs.defaultValues)
        val (visibleFields, _) = allFields.partition(_.visible)
        buildPropertyDetails(stepExecutionInfo, visibleFields).andThen {
          case Success(details) =>
            logger.trace(s"Successfully built property details for visible properties, details=$details")
            val msg = UpdateJobPropertiesStepInfoRequiredNotificationMessage(stepExecutionInfo.jobId, stepExecutionInfo.stepId,
              details._1, msgCode = "StepRunning", allowedActions = AllowedAction.ValueSet(AllowedAction.Cancel), helpText = stepHelp.helpText,
              prompt = stepArgs.prompt, properties = details._2, canComment = stepArgs.canComment, commentRequired = stepArgs.commentRequired)
            s ! StepInfoRequiredMessage(stepExecutionInfo, msg)
          case Failure(e) =>
            logger.warn("Failed to build property details for visible properties", e)
            s ! StepErrorMessage(stepExecutionInfo, "FailedToBuildPropertyDetails")
        }
      }

    case StepInfoReceivedMessage(stepExecutionInfo, stepResponse, jsonArgs) =>
      val stepArgs = parseArgs[UpdateJobPropertiesStepArgs](jsonArgs)

      val s = sender()
      logger.trace(s"Got job properties for step ${stepExecutionInfo.stepId} on job ${stepExecutionInfo.jobId}")
      // Running is reported before the reply is checked, so even a rejected reply follows a
      // running status.
      sender() ! StepRunningMessage(stepExecutionInfo, AllowedAction.ValueSet())

      // Hidden fields are recomputed from the step arguments rather than carried over from the
      // execute stage.
      val allFields: Seq[FieldPropertyInternal] = getFieldPropertiesInternal(stepArgs.fieldProperties, stepArgs.defaultValues)
      val (_, nonVisibleFields) = allFields.partition(_.visible)

      stepResponse match {
        case PropertyResponseStepInfo(_, _, edits, comment) =>
          val comment2 = getComment(comment, stepArgs.canComment, stepArgs.commentRequired, stepExecutionInfo)
          // Each edited identifier must be one of the configured fields, compared without regard
          // to case: a field configured as "Table.Field" accepts an edit for "table.field", while
          // any unlisted identifier rejects the whole reply.
          if (!edits.map(_.identifier).forall(i => TreeSet(stepArgs.fieldProperties: _*)(CaseInsensitiveOrdered).contains(i))) {
            s ! StepErrorMessage(stepExecutionInfo, "InvalidEdits")
            throw new Exception()
          }
          // Hidden fields still need their override values worked out, which means loading the
          // job, so that runs as its own stage.
          if (nonVisibleFields.nonEmpty) {
            self ! BuildNonVisiblePropertyDetailsAndProcess(stepExecutionInfo, nonVisibleFields, edits, comment2, s)
          }
          else {
            logger.trace(s"Did not find any non-visible properties, apply edits from step info response only")
            self ! ProcessStepResponse(stepExecutionInfo, edits, comment2, s)
          }
        case _ =>
          logger.trace(s"Received $stepResponse instead")
          sender() ! StepErrorMessage(stepExecutionInfo, "InvalidResponse")
          throw new Exception()
      }

    case BuildNonVisiblePropertyDetailsAndProcess(stepExecutionInfo, nonVisibleFields, visibleFields, comment, s) =>
      logger.trace(s"Building property details for non-visible properties: ${nonVisibleFields.map(_.identifier).mkString(",")}")
      // Hidden fields are never shown, so their resolved details become edits holding the computed
      // value directly, which may be None.
      buildPropertyDetails(stepExecutionInfo, nonVisibleFields).andThen {
        case Success(details) =>
          logger.trace(s"Successfully built property details for non-visible properties, details=$details")
          val nonVisibleResponses = details._2.map(prop => PropertyResponse(prop.identifier, prop.value))
          if (visibleFields.nonEmpty) {
            logger.trace("Applying edits for visible and non-visible fields")
            // User edits come first, followed by the hidden values.
            self ! ProcessStepResponse(stepExecutionInfo, visibleFields ++ nonVisibleResponses, comment, s)
          }
          else {
            logger.trace("Applying edits for non-visible fields")
            self ! ProcessStepResponse(stepExecutionInfo, nonVisibleResponses, comment, s)
          }
        case Failure(e) =>
          logger.warn("Failed to build property details for non-visible properties", e)
          s ! StepErrorMessage(stepExecutionInfo, "FailedToBuildPropertyDetails")
      }

    case ProcessStepResponse(stepExecutionInfo, edits, comment, s) =>
      // Defined implicitly so the data access calls in this stage, and the context passed on in
      // UpdatePropertiesMessage, use the step's org token and item id.
      implicit val ctx: RequestContext = RequestContext(stepExecutionInfo.orgInfo.token, stepExecutionInfo.itemId)

      // Any identifier whose table part is not the jobs table counts as an extended property edit;
      // the rest update fields of the job record itself.
      val (extPropEdits, jobPropEdits) = edits.partition(item => extPropertiesUtils.fieldSplitter(item.identifier)._1 != jobs)

      logger.debug("Building edit map for updating job properties")
      // Only extended edits need the job template for the edit map; with none, buildEditMap
      // returns an empty map at once.
      buildEditMap(stepExecutionInfo, extPropEdits).andThen {
        case Success(extPropEditsMap) =>
          self ! UpdatePropertiesMessage(stepExecutionInfo, extPropEditsMap, extPropEdits, jobPropEdits, comment, ctx, s)
        case Failure(e) =>
          logger.warn("Failed to build edit map:", e)
          // Not-found errors from loading the job or its template get specific codes; everything
          // else maps to a generic update failure.
          val errCode = e match {
            case _: JobNotFoundException => "JobNotFound"
            case _: MissingConfigItemException => "JobTemplateNotFound"
            case _ => "FailedToUpdateProperties"
          }
          s ! StepErrorMessage(stepExecutionInfo, errCode)
      }

    case UpdatePropertiesMessage(stepExecutionInfo, extPropEditsMap, extPropEdits, jobPropEdits, comment, ctx, s) =>
      // Try captures errors that performUpdates throws before it returns a future, such as a
      // failed basic property validation. recover maps InvalidArgumentException to the validation
      // code and anything else to the generic failure, then rethrows, so the map below runs only
      // when every write succeeded.
      Try(performUpdates(stepExecutionInfo, extPropEditsMap, extPropEdits, jobPropEdits)(ctx)).tryToFuture.recover {
        case e: InvalidArgumentException =>
          logger.error("Perform updates failed with exception", e)
          s ! StepErrorMessage(stepExecutionInfo, "UpdatePropertiesValidationError")
          throw new Exception()
        case e =>
          logger.error("Perform updates failed with exception", e)
          s ! StepErrorMessage(stepExecutionInfo, "FailedToUpdateProperties")
          throw new Exception()
      }.map { _ =>
        logger.trace("Perform updates succeeded")
        // The comment is saved only after the property writes; when saving yields an id, the step
        // output records it.
        val newCommentId = saveComment(comment, stepExecutionInfo)
        val stepOutput = newCommentId.map(x => StepOutputs(None, commentId = Some(x)))
        s ! StepFinishedMessage(stepExecutionInfo, stepOutputs = stepOutput)
      }
  }

  private def performUpdates(stepExecutionInfo: StepExecutionInfo, extPropEditsMap: Map[String, Seq[PropertyField]],
                             extPropEdits: Seq[PropertyResponse], jobPropEdits: Seq[PropertyResponse])(ctx: RequestContext): Future[Done] = {

    // Each jobs-table edit is validated under the part after the table name; any failure throws
    // here, before any write starts, so one bad value stops both kinds of table from being
    // updated.
    val jobEditsMap = jobPropEdits.map(item => {
      val propertyName = extPropertiesUtils.fieldSplitter(item.identifier)._2
      Try(BasicPropertyValidator.validateJobPropertyOptionalValue(propertyName, item.value)).toOption match {
        case None => throw InvalidArgumentException(s"Validation error occurred when validating $propertyName with the value ${item.value}")
        case Some(jsonValue) => Map(propertyName -> jsonValue)
      }
    })
    // The one-entry maps are merged into a single JSON object, and a property edited twice keeps
    // its last value; a priorityRank edit of "3" is stored as the number 3.
    val jsonJobPropEdits = Json.toJson(jobEditsMap.flatten.toMap[String, JsValue]).as[JsObject]
    logger.trace(s"jsonJobPropEdits as JsObject: ${jsonJobPropEdits.value.toMap}")
    //UPDATE EXTENDED PROPERTIES
    val resultsApplyEditsExtProp = if (extPropEdits.nonEmpty) jobsDB.updateExtendedPropertiesApplyEdits(stepExecutionInfo.jobId, extPropEditsMap)(ctx) else Future.successful(true)

    // The jobs-table update starts only after the extended update completes, and the false check
    // below runs once both have finished; a failed future from either skips the history messages.
    for {
      extPropResult <- resultsApplyEditsExtProp
      _ <- if (jobPropEdits.nonEmpty) jobsDB.updateJobProperties(stepExecutionInfo.jobId, jsonJobPropEdits)(ctx) else Future.successful(Done)
    } yield {
      logger.trace("Done processing basic and extended job property updates.")
      if (!extPropResult) throw WorkflowDataStoreException("Error updating Extended Properties")
      if (extPropEdits.nonEmpty){
        // The table name is everything before the last dot, so edits to t1.a, t1.b and t2.c
        // produce two history entries, one for t1 and one for t2.
        val uniqueTables = extPropEdits.map(item => item.identifier.split('.').dropRight(1).mkString(".")).toSet
        uniqueTables.foreach(table =>
          jobHistoryEngine ! JobHistoryMessage(stepExecutionInfo.jobId, Some(stepExecutionInfo.stepId),
            stepExecutionInfo.orgInfo.user.username, JobHistoryAction.Updated, Some(s"Table: $table updated"), ctx)
        )
        logger.trace(s"Updated job properties for step ${stepExecutionInfo.stepId} on job ${stepExecutionInfo.jobId}")
      }
      // All jobs-table edits share a single history entry.
      if (jobPropEdits.nonEmpty) {
        logger.trace("Updated basic job properties successfully!")
        jobHistoryEngine ! JobHistoryMessage(stepExecutionInfo.jobId, Some(stepExecutionInfo.stepId), stepExecutionInfo.orgInfo.user.username,
          JobHistoryAction.Updated, Some(s"Table: jobs updated"), ctx)
      }
      Done
    }
  }

  /**
   * Loads the job, template, latest progress and diagram once and builds details for both kinds of
   * field from them. The result pairs the template id with jobs-table details followed by extended
   * ones, and fails with WorkflowException when neither kind yields anything.
   */
  private def buildPropertyDetails(stepExecutionInfo: StepExecutionInfo,
                                   fieldProperties: Seq[FieldPropertyInternal]): Future[(String, Seq[JobPropertyDetails])] = {
    implicit val ctx: RequestContext = RequestContext(stepExecutionInfo.orgInfo.token, stepExecutionInfo.itemId)

    val fieldIdentifiers = fieldProperties.map(_.identifier)

    logger.trace(s"Building property details for ${fieldIdentifiers.mkString(",")}")

    val (extPropFields, jobPropFields) = fieldProperties.partition(field => extPropertiesUtils.fieldSplitter(field.identifier)._1 != jobs)
    logger.trace(s"extPropFields: ${extPropFields.map(p => p.identifier).mkString(", ")}")
    logger.trace(s"jobPropFields: ${jobPropFields.map(p => p.identifier).mkString(", ")}")

    for {
      (job, jobTemplate, jobProgress, diagram) <- getJobDataStoreItems(stepExecutionInfo.jobId)
    } yield {
      val jobProps = getJobProperties(jobPropFields, job, fieldIdentifiers, jobProgress, diagram, stepExecutionInfo)
      // jobPropFields.nonEmpty tells getExtProperties whether missing extended data can be
      // tolerated.
      val jobExtProps = getExtProperties(extPropFields, job, jobTemplate, jobPropFields.nonEmpty, fieldIdentifiers, jobProgress, diagram, stepExecutionInfo)
      if (jobProps.isEmpty && jobExtProps.isEmpty) throw new WorkflowException("Missing job properties")
      (jobTemplate.jobTemplateId, jobProps ++ jobExtProps)
    }
  }

  private def getJobProperties(fields: Seq[FieldPropertyInternal], job: DataStoreJob, fieldProperties: Seq[String],
                               jobProgress: LatestJobProgressRecords, diagram: DataStoreWorkflowDiagram,
                               stepExecutionInfo: StepExecutionInfo)
  : Seq[JobPropertyDetails] = {
    // Lazy, so the job is serialized only when some field actually needs its stored value.
    lazy val jsonJob = Json.toJson(job)

    // Reads the current value of a basic job property from the serialized job
    def extractJobProperty(propertyName: String, dataType: DataType): Option[String] = {
      // Looks the property up by name at the top level of the job JSON; a missing key gives None.
      val result = jsonJob \ propertyName
      val jobPropValue = result match {
        case JsDefined(value) =>
          logger.trace(s"Value for property ${JsDefined(value)}")
          dataType match {
            // DateTime values are stored as epoch milliseconds and handed out as ISO-8601 instant
            // text, the form Instant.toString produces.
            case DataType.DateTime => Some(Instant.ofEpochMilli(JsDefined(value).get.as[Long]).toString)
            // Strings are unwrapped; other JSON values use their JSON text, so the number 5
            // becomes "5".
            case _ => JsDefined(value).get match {
              case JsString(value) => Some(value)
              case value => Some(value.toString())
            }
          }
        case _ => None
      }
      logger.trace(s"Job property value extracted: $jobPropValue")
      jobPropValue
    }

    fields.flatMap(field => {
      val identifier = field.identifier
      val nonVisibleProp = !field.visible

      val propertyName = extPropertiesUtils.fieldSplitter(identifier)._2
      logger.trace(s"Getting job property definition for $propertyName")

      val maybeTuple = BasicPropertyValidator.getJobPropertyNameDef(propertyName)

      if (maybeTuple.isDefined) {
        val (alias, dataType, maxLength, required) = maybeTuple.get
        logger.trace(s"Job Property Definition (alias, dataType, maxLength): $alias, $dataType, $maxLength")
        // A hidden required field can't get a value from the user, so an override configured
        // without a value makes building fail.
        if (nonVisibleProp && required && field.hasValueOverride && !extPropertiesUtils.hasValue(field.value)) {
          logger.warn(s"Override value '${field.value}' is invalid for non-visible required property $identifier")
          throw InvalidArgumentException(s"Override value is invalid for non-visible required property $identifier")
        }
        // The value is picked in order: a visible field without an override value shows the stored
        // value; otherwise an override configured with no value gives None; otherwise the override
        // is resolved, and the stored value is used when it is absent or invalid. For example, a
        // hidden priorityRank override of "abc" fails the Int check and the current stored rank is
        // kept.
        val jobPropValue = if (field.visible && !extPropertiesUtils.hasValue(field.value)) {
          extractJobProperty(propertyName, dataType)
        } else if (field.hasValueOverride && field.value.isEmpty) {
          None
        } else {
          val maybePropOverrideValue = field.value.flatMap(value => {
            logger.trace(s"Field override value is defined: value=$value, type=${field.inputType}")
            getOverrideValue(job, None, propertyName, dataType, value, field.inputType, jobProgress, diagram, stepExecutionInfo)
          })
          maybePropOverrideValue.orElse({
            logger.trace(s"Override value doesn't exist or not valid for the property, use existing job property value")
            extractJobProperty(propertyName, dataType)
          })
        }
        // The order is the field's position in the list passed to buildPropertyDetails, which
        // holds only the visible or only the hidden fields.
        Some(JobPropertyDetails(identifier, alias, required, jobPropValue, dataType, None, fieldProperties.indexOf(identifier), maxLength))
      } else {
        logger.debug(s"No property definition found for $propertyName")
        // Names unknown to BasicPropertyValidator are dropped rather than failing the build.
        None
      }
    })
  }

  private def getExtProperties(extPropFields: Seq[FieldPropertyInternal], job: DataStoreJob,
                               jobTemplate: DataStoreJobTemplate, hasJobProps: Boolean,
                               fieldProperties: Seq[String], jobProgress: LatestJobProgressRecords,
                               diagram: DataStoreWorkflowDiagram,
                               stepExecutionInfo: StepExecutionInfo): Seq[JobPropertyDetails] = {
    // Both maps are keyed by table name without regard to case. A job without extended properties,
    // or a template without table definitions, is an error only when no jobs-table fields were
    // requested; otherwise the extended fields are just skipped.
    val extendedProps = TreeMap(job.extendedProperties.getOrElse(if (hasJobProps) Seq() else throw new WorkflowException(s"Missing Extended Properties"))
      .map(t => t.tableName -> t): _*)(CaseInsensitiveOrdered)

    val extPropTableDefs = TreeMap(jobTemplate.extendedPropertyTableDefinitions.getOrElse(if (hasJobProps) Seq() else throw new WorkflowException(s"Missing Table Definitions"))
      .map(t => t.tableName -> t): _*)(CaseInsensitiveOrdered)

    extPropFields.flatMap(field => {
      logger.trace(s"Processing ext property: identifier=${field.identifier}, value=${
        field.value
      }, inputType=${
        field.inputType
      }")
      val identifier = field.identifier
      val nonVisibleProp = !field.visible
      val (tableName, propertyName) = extPropertiesUtils.fieldSplitter(identifier)
      val extendedPropTable = extendedProps.get(tableName)
      val extendedPropTableDef = extPropTableDefs.get(tableName)
      if (extendedPropTable.isDefined && extendedPropTableDef.isDefined) {
        // Property names also match without regard to case, and the field is included only when
        // both its stored value and its definition exist.
        val maybeExtendedProp = extendedPropTable.get.properties.find(p => p.propertyName.equalsIgnoreCase(propertyName))
        val maybeExtendedPropDef = extendedPropTableDef.get.extendedPropertyDefinitions.find(d => d.propertyName.equalsIgnoreCase(propertyName))

        if (maybeExtendedProp.isDefined && maybeExtendedPropDef.isDefined) {
          val extendedProp = maybeExtendedProp.get
          val extendedPropDef = maybeExtendedPropDef.get
          val dataType = DataStoreExtendedPropertyDefinition.convertToDataType(extendedPropDef.dataType)

          // The definition stores required as a number; any nonzero value means required.
          val required = extendedPropDef.required != 0
          if (nonVisibleProp && required && field.hasValueOverride && !extPropertiesUtils.hasValue(field.value)) {
            logger.warn(s"Override value '${field.value}' is invalid for non-visible required property $identifier")
            throw InvalidArgumentException(s"Override value is invalid for non-visible required property $identifier")
          }
          // Follows the same three-way choice as getJobProperties, except that the override is
          // validated against this table's definition.
          val propValue = (if (field.visible && !extPropertiesUtils.hasValue(field.value)) {
            extendedProp.value
          } else if (field.hasValueOverride && field.value.isEmpty) {
            None
          } else {
            val maybePropOverrideValue = field.value.flatMap(value => {
              logger.trace(s"Field override value is defined: value=$value, type=${field.inputType}")
              getOverrideValue(job, extendedPropTableDef, propertyName, dataType, value, field.inputType, jobProgress, diagram, stepExecutionInfo)
            })
            logger.trace(s"maybePropOverrideValue=$maybePropOverrideValue")
            logger.trace(s"extendedProp.value=${extendedProp.value}")
            maybePropOverrideValue.orElse(extendedProp.value)

          }).map(_.toString)

          logger.trace(s"propValue=$propValue")

          // Extended details also carry the domain type and the defined field length.
          Some(JobPropertyDetails(identifier, extendedPropDef.propertyAlias, extendedPropDef.required != 0, propValue, dataType,
            extendedPropDef.domain.map(d => d.`type`), fieldProperties.indexOf(identifier), extendedPropDef.fieldLength))
        } else {
          // A field missing from the table data or its definitions is skipped with a warning, as
          // is a field whose table is missing.
          logger.warn(s"Could not find $identifier")
          None
        }
      } else {
        logger.warn(s"Could not find $identifier")
        None
      }
    })
  }

  private def buildEditMap(stepExecutionInfo: StepExecutionInfo, fieldResponses: Seq[PropertyResponse]):
  Future[Map[String, Seq[PropertyField]]] = {
    // With no extended edits, no lookups are made at all.
    if (fieldResponses.isEmpty) return Future.successful(Map())

    implicit val ctx: RequestContext = RequestContext(stepExecutionInfo.orgInfo.token, stepExecutionInfo.itemId)

    for {
      // The basic job record is enough here, since only its template id is needed to fetch the
      // table definitions.
      job <- jobsDB.getJobBasic(stepExecutionInfo.jobId)
      jobTemplate <- configDB.getJobTemplate(job.jobTemplateId)
    } yield {
      extPropertiesUtils.buildEditMap(jobTemplate, fieldResponses)
    }
  }
}
