/*
 * Implements the job-scoped Arcade functions. Each public function resolves a job id through
 * getJobInfo, which returns either the input job or a share-checked job loaded and cached from the
 * database. It then reads one field, output or property and encodes it for the current parse mode
 * through ArcadeHelper. Asynchronous lookups are made synchronous with blockingWait and bounded by
 * the configured expression timeout. JobInfo wraps a job and fetches its comments, diagram, latest
 * progress records and location lazily. Missing data throws ArcadeNoValueException, and an unknown
 * or unshared job throws ArcadeMissingContextValuesException.
 */
package esri.workflow.models.arcade

import java.time.ZonedDateTime

import akka.http.scaladsl.model.Uri
import com.esri.arcgis.arcade.fn.FunctionAnnotations.NewFunctionAPI
import com.esri.core.geometry.{Envelope, MapGeometry, SpatialReference}
import esri.workflow.WorkflowConstants.{GPDataTypes, LOCATION_BOUNDING_BOX_BUFFER_SIZE, ReservedWords}
import esri.workflow.da.Database
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.exceptions.{ArcadeMissingContextValuesException, ArcadeNoValueException, JobLocationException, JobNotFoundException}
import esri.workflow.models.da.diagram.Diagram
import esri.workflow.models.da.{DataStoreJob, DataStoreLocation, ItemType}
import esri.workflow.models.portal.User
import esri.workflow.models.rest._
import esri.workflow.models.steps.{DefaultStepOutput, GPOutputValue, StepOutputs}
import esri.workflow.models.{JobProgressRecord, SharingManager, StepAction}
import esri.workflow.utils.security.SanitizeUtil
import esri.workflow.utils.DateHelpers.dateTimeOrdering
import esri.workflow.utils.{FeatureServiceUtils, GeomUtils, JobProgressRecordUtils, LatestJobProgressRecords, PriorityUtil}
import play.api.Configuration
import play.api.libs.json._

import scala.concurrent.duration.Duration
import scala.util.Try

/**
 * The second parameter list is implicit, so the context, user, parse mode and spatial reference
 * are in scope for blockingWait, ArcadeHelper encoding and projection. The input diagram defaults
 * to none and the records default to an empty set.
 */
class WorkflowJobArcadeFunctions(db: Database,
                                 jobProgressRecordUtils: JobProgressRecordUtils,
                                 val config: Configuration,
                                 geomUtils: GeomUtils,
                                 fsUtils: FeatureServiceUtils,
                                 priorityUtil: PriorityUtil,
                                 sharingManager: SharingManager,
                                 sanitizeUtil: SanitizeUtil)
                                (implicit ctx: RequestContext,
                                 inputJob: DataStoreJob,
                                 user: User,
                                 inputDiagram: Option[Diagram] = None,
                                 inputRecords: LatestJobProgressRecords = LatestJobProgressRecords(Seq()),
                                 parseMode: ArcadeParseMode = ArcadeParseMode.Standard,
                                 spatialReference: SpatialReference) extends JobArcadeFunctions {
  /**
   * Implicit so every blockingWait here picks it up. Lazy so the wmx.arcadeExpressionTimeout
   * setting is read on first use and then kept.
   */
  override implicit lazy val timeout: Duration = super.timeout

  /**
   * The records are always wrapped in Some, so records for the input job are never fetched from
   * the database. If no records were passed, the input job keeps the empty default.
   */
  private val jobInfo = new JobInfo(inputJob, inputDiagram, Some(inputRecords))
  /**
   * Per-instance cache of other jobs keyed by job id. It also stores None for jobs that were not
   * found or not shared, so those lookups are not repeated.
   */
  private val jobCache = scala.collection.mutable.Map[String, Option[JobInfo]]()

  /**
   * Returns a copy that differs only in its diagram and leaves this instance unchanged. The copy
   * gets a fresh jobInfo and an empty cache, so anything already loaded lazily here is fetched
   * again there.
   */
  def withDiagram(d: Diagram): WorkflowJobArcadeFunctions = new WorkflowJobArcadeFunctions(
    db,
    jobProgressRecordUtils,
    config,
    geomUtils,
    fsUtils,
    priorityUtil,
    sharingManager,
    sanitizeUtil)(
    ctx,
    inputJob,
    user,
    Some(d),
    inputRecords,
    parseMode,
    spatialReference)

  /**
   * Copies the same way as withDiagram, replacing only the records that the input job's JobInfo
   * will use.
   */
  def withJobProgressRecords(r: LatestJobProgressRecords): WorkflowJobArcadeFunctions =
    new WorkflowJobArcadeFunctions(
      db,
      jobProgressRecordUtils,
      config,
      geomUtils,
      fsUtils,
      priorityUtil,
      sharingManager,
      sanitizeUtil)(
      ctx,
      inputJob,
      user,
      inputDiagram,
      r,
      parseMode,
      spatialReference)

  /**
   * Fetches a job, then checks that its job template is shared with the user. A
   * JobNotFoundException or an unshared template gives None. Any other failure, a timeout
   * included, is rethrown by the get.
   */
  private def loadJobInfo(jobId: String): Option[JobInfo] = Try {
    db.jobsDB.getJob(jobId).blockingWait
  }.map(job => {
    val shared = sharingManager.validateAccess(
      ItemType.JobTemplate,
      job.jobTemplateId,
      user).blockingWait

    if (!shared) {
      logger.warn(s"Job $jobId is not shared with ${user.username}")
      None
    } else Some(job)
  }).recover {
    case _: JobNotFoundException => None
  }.get.map(j => new JobInfo(j, None, None))

  /**
   * The input job short-circuits to jobInfo with no database call; any other id goes through the
   * cache. If loadJobInfo throws, nothing is cached. assertionMsg is by-name, so it is built only
   * when the lookup yields None, and it becomes the message of the thrown exception.
   */
  def getJobInfo(jobId: String)
                (assertionMsg: => String): JobInfo = {
    if (inputJob.jobId == jobId) jobInfo
    else jobCache.getOrElseUpdate(jobId, loadJobInfo(jobId))
      .getOrElse {
        logger.warn(s"Unable to retrieve job $jobId")
        throw ArcadeMissingContextValuesException(assertionMsg)
      }
  }

  /**
   * Each simple accessor below resolves the job, reads one field and encodes it. A creator of
   * O'Neil comes back as 'O''Neil' in Query mode and as O%27Neil in URL mode.
   */
  @NewFunctionAPI
  def JobCreator(jobId: String): String = {
    val job = getJobInfo(jobId)("Incorrect job id passed to JobCreator").job
    ArcadeHelper.encodeValue(job.createdBy)
  }

  @NewFunctionAPI
  def JobOwner(jobId: String): String = {
    val job = getJobInfo(jobId)("Incorrect job id passed to JobOwner").job
    ArcadeHelper.encodeValue(job.ownedBy)
  }

  /**
   * For the input job the records checked here are only those passed in. The step's current record
   * must exist and carry an assignee; otherwise ArcadeNoValueException is thrown.
   */
  @NewFunctionAPI
  def LastRunner(jobId: String, stepId: String): String = {
    val records = getJobInfo(jobId)("Incorrect job id passed to LastRunner").records

    ArcadeHelper.assertArcade(records.nonEmpty, "Missing job progress information in LastRunner")

    logger.trace(s"Getting last runner info for step $stepId on $jobId")

    val returnValue = jobProgressRecordUtils
      .getCurrentStepRecord(records, stepId)
      .flatMap((record: JobProgressRecord) => {
        logger.trace(s"Last run step info is $record")
        record.stepAssignedTo
      })
      .getOrElse({
        logger.trace("Step has not been run before")
        throw ArcadeNoValueException("Step has not been run before")
      })
    ArcadeHelper.encodeValue(returnValue)
  }

  /**
   * Returns the active version name for the named data source. If the job has no such version it
   * returns an encoded empty string, which in Query mode is ''.
   */
  @NewFunctionAPI
  def JobVersion(jobId: String, datasourceName: String): String = {
    val jobInfo = getJobInfo(jobId)("Incorrect job id passed to JobVersion")

    val version = getVersion(jobInfo, datasourceName)

    ArcadeHelper.encodeValue(version.map(_.name).getOrElse(""))
  }

  /**
   * Same lookup as JobVersion, returning the version's URL instead of its name.
   */
  @NewFunctionAPI
  def JobDatasource(jobId: String, datasourceName: String): String = {
    val jobInfo = getJobInfo(jobId)("Incorrect job id passed to JobDatasource")

    val version = getVersion(jobInfo, datasourceName)

    ArcadeHelper.encodeValue(version.map(_.url).getOrElse(""))
  }

  /**
   * Maps a diagram data source name to one of the job's active versions. First it finds the data
   * source by exact name on the job's diagram. Then it reads the id query parameter of the data
   * source URL (a query of id=abc gives abc) and matches it against each version's layerItemId. A
   * missing data source or id throws, but a missing version only logs and returns None. For jobs
   * other than the input job, reading diagram loads it from the database.
   */
  private def getVersion(jobInfo: JobInfo, datasourceName: String): Option[ActiveVersion] = {
    val d = jobInfo.diagram
    val job = jobInfo.job

    logger.trace(s"Looking for data workspace with name $datasourceName in ${d.diagramDetails.dataSources}")

    // get the data workspace with datasourceName
    val maybeDataSource = d.diagramDetails.dataSources
      .find(_.name == datasourceName)

    if (maybeDataSource.isEmpty) {
      val msg = s"Unable to find data workspace with name $datasourceName on diagram ${d.diagramId}"
      logger.warn(msg)
      throw ArcadeNoValueException(msg)
    }

    // get data workspace item ID
    val dwUri = Uri(maybeDataSource.get.url)

    val maybeItemId = dwUri.query().get("id")

    if (maybeItemId.isEmpty) {
      val msg = s"Unable to find item ID in data source URL: ${maybeDataSource.get.url}"
      logger.warn(msg)
      throw ArcadeNoValueException(msg)
    }

    val dwItemId = maybeItemId.get

    logger.trace(s"Looking for version with data workspace $dwItemId in ${job.activeVersions}")

    // get the active version with data workspace item id
    val version = job.activeVersions
      .find(_.layerItemId == dwItemId)

    if (version.isEmpty) {
      logger.warn(s"Unable to find version with data workspace ID = $dwItemId")
    }
    else {
      logger.trace(s"Found version ${version.get}")
    }

    version
  }

  /**
   * Reads one property from an extended property table, whose name is matched ignoring case. With
   * feature service properties, the row's unique id keys the result: the unique id itself, the
   * feature's geometry, or one queried field. Without them, the value comes straight from the
   * table row and geometry cannot be asked for.
   */
  @NewFunctionAPI
  def JobExtendedProperty(jobId: String, tableName: String, propertyName: String): Any = {
    val job = getJobInfo(jobId)("Incorrect job id passed to JobExtendedProperty").job

    // A missing list of tables and an empty list both end here.
    if (job.extendedProperties.getOrElse(Seq.empty).isEmpty) {
      logger.debug(s"No extended properties found for job: $jobId")
      throw ArcadeNoValueException("No extended properties found for the job")
    }

    val jobExtPropTableOpt = job.extendedProperties match {
      case Some(values) =>
        val jobExtPropTable: Option[JobExtendedPropertyTable] = values.find(_.tableName.equalsIgnoreCase(tableName))

        if (jobExtPropTable.isEmpty) {
          logger.debug(s"Unable to find job extended property for job=$jobId, table name: $tableName")
          throw ArcadeNoValueException(s"Unable to find job extended property table name: $tableName")
        }

        jobExtPropTable
      case None =>
        throw ArcadeNoValueException("No extended properties found for the job")
    }

    val jobExtPropTable = jobExtPropTableOpt.get

    val value: Any = jobExtPropTable.featureServiceProperties match {
      case Some(fsProps) =>
        val uniqueIdPropName = fsProps.featureServiceUniqueId

        // The unique id must be present among the table's values. Its string form is the key for
        // both feature service queries.
        val uniqueIdValue = jobExtPropTable.getPropertyValue(uniqueIdPropName)
          .getOrElse(throw ArcadeNoValueException(s"Job extended property table '${jobExtPropTable.tableName}' feature service uniqueId is invalid"))
          .toString

        logger.trace(s"Unique Id Value: $uniqueIdValue")

        if (uniqueIdPropName.equals(propertyName)) uniqueIdValue
        else if (propertyName == ReservedWords.ExtendedPropertyField.Shape) {
          // Any query failure, a timeout included, becomes None and then ArcadeNoValueException.
          // The geometry is returned in the caller's spatial reference and projected only when the
          // feature's reference differs.
          Try(fsUtils.queryGeometry(fsProps, uniqueIdValue).blockingWait).toOption match {
            case Some(geometry: MapGeometry) =>
              if (spatialReference == geometry.getSpatialReference) {
                geometry.getGeometry
              } else geomUtils.projectMapGeometry(geometry, spatialReference).getGeometry

            case None => throw ArcadeNoValueException(s"Could not extract geometry from table $tableName")
          }
        }
        else Try(fsUtils.querySingleField(fsProps, propertyName, uniqueIdValue).blockingWait).toOption match {
          case Some(value) => value
          case None => throw ArcadeNoValueException(s"Could not extract $propertyName from table $tableName")
        }
      case None =>
        if (propertyName.equals(ReservedWords.ExtendedPropertyField.Shape)) {
          throw ArcadeNoValueException(s"Cannot get geometry from table")
        }

        // A lookup that fails means the property does not exist. A property that exists without a
        // value yields an empty string.
        Try(jobExtPropTable.getPropertyValue(propertyName)).toOption match {
          case Some(value) =>
            value.getOrElse("")

          case None =>
            throw ArcadeNoValueException(s"Unable to find job extended property name: $propertyName")
        }
    }

    // Geometry skips cleanValue and encoding, so Arcade receives the geometry object rather than
    // its string form.
    if (!propertyName.equals(ReservedWords.ExtendedPropertyField.Shape)) {
      ArcadeHelper.encodeValue(cleanValue(value))
    } else {
      value
    }
  }

  @NewFunctionAPI
  def JobType(jobId: String): String = {
    val job = getJobInfo(jobId)("Incorrect job id passed to JobType").job
    ArcadeHelper.encodeValue(job.jobTemplateName)
  }

  @NewFunctionAPI
  def JobStatus(jobId: String): String = {
    val job = getJobInfo(jobId)("Incorrect job id passed to JobStatus").job
    ArcadeHelper.encodeValue(job.jobStatus)
  }

  /**
   * Dates come back as epoch milliseconds in a string, or empty when unset. A start one second
   * after the Unix epoch gives 1000.
   */
  @NewFunctionAPI
  def JobStartDate(jobId: String): String = {
    val job = getJobInfo(jobId)("Incorrect job id passed to JobStartDate").job
    ArcadeHelper.encodeValue(job.startDate.map(_.toInstant.toEpochMilli.toString).getOrElse(""))
  }

  @NewFunctionAPI
  def JobEndDate(jobId: String): String = {
    val job = getJobInfo(jobId)("Incorrect job id passed to JobEndDate").job
    ArcadeHelper.encodeValue(job.endDate.map(_.toInstant.toEpochMilli.toString).getOrElse(""))
  }

  @NewFunctionAPI
  def JobDescription(jobId: String): String = {
    val job = getJobInfo(jobId)("Incorrect job id passed to JobDescription").job
    ArcadeHelper.encodeValue(job.description.getOrElse(""))
  }

  /**
   * Translates the job's numeric priority rank into its name. Any failure of that lookup, a
   * timeout included, is reported as ArcadeNoValueException.
   */
  @NewFunctionAPI
  def JobPriority(jobId: String): String = {
    val job = getJobInfo(jobId)("Incorrect job id passed to JobPriority").job
    val returnValue = Try {
      priorityUtil.getNameFromRank(job.priorityRank).blockingWait
    }.getOrElse {
      throw ArcadeNoValueException(s"An error occurred while trying to get the priority name for ${job.priorityRank}")
    }

    ArcadeHelper.encodeValue(returnValue)
  }

  @NewFunctionAPI
  def JobName(jobId: String): String = {
    val job = getJobInfo(jobId)("Incorrect job id passed to JobName").job
    ArcadeHelper.encodeValue(job.jobName)
  }

  /**
   * Builds a bounding box, buffered by LOCATION_BOUNDING_BOX_BUFFER_SIZE, around the job's
   * location as minx,miny,maxx,maxy,wkid, or an empty string without a location. URL mode encodes
   * the commas, so 1.0,2.0,3.0,4.0,4326 becomes 1.0%2C2.0%2C3.0%2C4.0%2C4326.
   */
  @NewFunctionAPI
  def JobLocation(jobId: String): String = {
    val maybeLocation = getJobInfo(jobId)("Incorrect job id passed to JobLocation").location
    val returnValue = maybeLocation.map(location => {
      logger.trace(s"Job $jobId has location $location. Getting bounding box")
      val mapGeometry = geomUtils.readJsonGeometry(location.geometry)

      val bbox: Envelope = geomUtils.getBoundingBox(
        mapGeometry, Some(LOCATION_BOUNDING_BOX_BUFFER_SIZE))

      // minx miny maxx maxy spatial-ref
      s"${bbox.getXMin},${bbox.getYMin},${bbox.getXMax},${bbox.getYMax},${mapGeometry.getSpatialReference.getID}"
    }).getOrElse("")

    ArcadeHelper.encodeValue(returnValue)
  }

  /**
   * Picks the comment with the greatest lastModified and returns an empty string when the job has
   * none.
   */
  @NewFunctionAPI
  def JobComment(jobId: String): String = {
    val jobComments = getJobInfo(jobId)("Incorrect job id passed to JobComment").jobComments

    val (latestComment: String) = if (jobComments.nonEmpty) {
      jobComments.maxBy(_.lastModified.get).comment
    } else {
      ""
    }

    ArcadeHelper.encodeValue(latestComment)
  }

  /**
   * The step's completed output is read as StepOutputs, and its commentId is matched against the
   * job's comments. Output that does not read, a missing commentId or no matching comment all give
   * an empty string. A step with no completed record still throws in getOutputsForJobStep.
   */
  @NewFunctionAPI
  def JobComment(jobId: String, stepId: String): String = {
    val jobComments = getJobInfo(jobId)("Incorrect job id passed to JobComment").jobComments

    val jsonValue = getOutputsForJobStep(jobId, stepId)

    val maybeStepCommentId = jsonValue.asOpt[StepOutputs].flatMap(_.commentId)

    val stepComment = maybeStepCommentId.flatMap(id => jobComments.find(_.commentId.contains(id)))
      .map(_.comment)
      .getOrElse("")

    ArcadeHelper.encodeValue(stepComment)
  }

  @NewFunctionAPI
  def JobOutputValue(jobId: String, stepId: String): Any = {
    logger.trace("Getting job output value with 2 parameters")
    jobOutputValueHelper(jobId, stepId, None)
  }

  /**
   * A value name picks outputs by exact name. Only the two-argument form can return the
   * user-specified return value.
   */
  @NewFunctionAPI
  def JobOutputValue(jobId: String, stepId: String, valueName: String): Any = {
    logger.trace("Getting job output value with 3 parameters")
    jobOutputValueHelper(jobId, stepId, Some(valueName))
  }

  /**
   * Accepts only the StepOutputs shape. It returns the encoded returnValue whether or not that
   * value was flagged as user-specified.
   */
  @NewFunctionAPI
  def JobReturnValue(jobId: String, stepId: String): Any = {
    logger.trace("Getting job return value")
    val convertedResults = getOutputsForJobStep(jobId, stepId).validate[StepOutputs]

    convertedResults match {
      case JsSuccess(results, _) =>
        // we are looking at the user defined result value
        logger.trace("getting returnValue output")

        results.returnValue.map(ArcadeHelper.encodeValue).getOrElse {
          throw ArcadeNoValueException("Could not find any return values")
        }
      case JsError(_) =>
        logger.warn("outputs in unsupported format for return value")
        throw ArcadeNoValueException("Could not parse step output")
    }
  }

  /**
   * Brings a step's output into StepOutputs by trying three shapes in turn. The first is a
   * StepOutputs object. The second is an array of geoprocessing results, each mapped to value,
   * parameter name and data type. The third is a plain array of strings, each a value with no name
   * or type. Only when all three fail is ArcadeNoValueException thrown.
   */
  private def jobOutputValueHelper(jobId: String, stepId: String, valueNameOption: Option[String]): Any = {
    val jsonValue = getOutputsForJobStep(jobId, stepId)

    val stepOutputs = jsonValue.asOpt[StepOutputs]

      .orElse[StepOutputs](jsonValue.asOpt[Seq[GPOutputValue]].map(gpOutput => {
        StepOutputs(Some(gpOutput.map(gpResult => DefaultStepOutput(
          gpResult.value, Some(gpResult.paramName), Some(gpResult.dataType)))))
      }))

      .orElse[StepOutputs](jsonValue.asOpt[Seq[String]].map(singleOutput => {
        StepOutputs(Some(singleOutput.map(value => DefaultStepOutput(Some(value)))))
      }))
      .getOrElse {
        throw ArcadeNoValueException("Unable to parse step output")
      }

    // The user-specified return value is used only when no value name was asked for and the
    // outputs flag it as user-specified.
    val returnValue: Option[String] =
      if (valueNameOption.isEmpty && stepOutputs.isUserSpecifiedReturnValue.getOrElse(false))
        stepOutputs.returnValue else None

    returnValue match {
      // we are looking at the user defined result value
      case Some(returnString) =>
        logger.trace(s"user defined result value found: $returnString")
        ArcadeHelper.encodeValue(returnString)

      // we are not looking for the user defined return value
      case None =>
        // get list of step output values
        val list: Seq[DefaultStepOutput] = valueNameOption match {
          case Some(valueName) =>
            logger.trace(s"filtering outputs for default type with matching name $valueName")

            // A named lookup that matches nothing throws. An unnamed lookup over no outputs falls
            // through to an empty string below.
            val filteredList = stepOutputs.outputs.map(_.filter(_.name.contains(valueName)))
              .getOrElse(Seq())

            if (filteredList.isEmpty) {
              throw ArcadeNoValueException(s"Could not find a parameter named $valueName")
            }
            filteredList

          case None => stepOutputs.outputs.getOrElse(Seq())
        }

        logger.trace(s"list after filter: $list")

        if (list.isEmpty) {
          logger.trace("No output values found, returning empty string.")
          ""
        } else {
          // Only the first output is used, converted by its data type. A GPLong of 42 becomes 42.0
          // and a GPBoolean of true becomes true. Other types stay text and are decoded first when
          // flagged as encoded. A failed conversion, such as GPDouble abc, gives an empty string.
          val dataType = list.head.dataType
          val isEncoded = list.head.isEncoded.getOrElse(false)

          val output = (list.head.value match {
            case Some(stringValue) =>
              logger.trace(s"Attempting to get string value: $stringValue")
              Try {
                dataType match {
                  case Some(GPDataTypes.GPBoolean) => stringValue.toBoolean
                  case Some(GPDataTypes.GPDouble) => stringValue.toDouble
                  case Some(GPDataTypes.GPLong) => stringValue.toDouble
                  case Some(GPDataTypes.GPDate) => stringValue.toDouble
                  case _ => if (isEncoded) sanitizeUtil.safeDecode(stringValue) else stringValue
                }
              }.toOption
            case None =>
              logger.trace("No value defined in output, returning empty string.")
              Some("")
          }).getOrElse("")

          logger.trace(s"Extracted step output value of type $dataType: $output")

          // Standard mode keeps the converted type, while the other modes turn it into text. In
          // Query mode, for example, 42.0 becomes '42.0'.
          ArcadeHelper.encodeValueAsAny(output)
        }
    }
  }

  /**
   * Returns the parsed output of the step's latest Completed record. It throws when the step has
   * no latest records or none of them is Completed.
   */
  private def getOutputsForJobStep(jobId: String, stepId: String): JsValue = {
    val records = getJobInfo(jobId)("Incorrect job id passed to JobOutputValue").records

    logger.trace(s"Getting Completed record from job $jobId from step $stepId.")

    val stepRecords = jobProgressRecordUtils
      .getLatestRecordsByStepId(records, stepId)

    if (stepRecords.isEmpty) {
      throw ArcadeNoValueException("Could not find step entry")
    }

    // The latest records must include a Completed one, or ArcadeNoValueException is thrown.
    val stepRecord = stepRecords
      .find(_.stepAction == StepAction.Completed)
      .getOrElse(throw ArcadeNoValueException("Could not find completed step entry"))

    val rawJson = stepRecord.stepOutput

    logger.trace(s"Parsing: $rawJson")

    // A completed record without output gives a one-element array holding an empty string, which
    // the string-array shape reads as one empty value.
    val jsonValue = rawJson.map(Json.parse)
      .getOrElse(Json.arr(""))

    logger.trace(s"Done parsing $jsonValue")

    jsonValue
  }

  /**
   * Selects the table row whose id equals rowId.
   */
  @NewFunctionAPI
  def JobRelatedProperty(jobId: String, tableName: String, propertyName: String, rowId: String): Any = {
    jobRelatedPropertyHelper(jobId, tableName, propertyName, Some(rowId))
  }

  /**
   * Without a row id the most recently created row is used.
   */
  @NewFunctionAPI
  def JobRelatedProperty(jobId: String, tableName: String, propertyName: String): Any = {
    jobRelatedPropertyHelper(jobId, tableName, propertyName, None)
  }

  /**
   * Works like JobExtendedProperty, except that a related table holds several rows. The table name
   * must match exactly, and a row is chosen by id or by latest createdDate. The unique id property
   * is found ignoring case, while a plain property name must match exactly. A property found
   * without a value gives an empty string.
   */
  private def jobRelatedPropertyHelper(jobId: String, tableName: String, propertyName: String, rowId: Option[String]): Any = {
    val job = getJobInfo(jobId)("Incorrect job id passed to JobRelatedProperty").job

    logger.trace("Received parameters for JobRelatedProperty (jobId, tableName, propertyName, rowId): " +
      s"($jobId, $tableName, $propertyName, $rowId)")

    val relatedProperties = job.relatedProperties match {
      case Some(values) => values
      case None =>
        throw ArcadeNoValueException("No related properties found for the job")
    }

    val relatedPropertyTable = relatedProperties.find(_.tableName.equals(tableName))
    if (relatedPropertyTable.isEmpty) {
      logger.debug(s"Could not find table '$tableName' in related properties")
      throw ArcadeNoValueException(s"Could not find table '$tableName' in related properties")
    }

    val relatedPropertyTableValue = relatedPropertyTable.get

    val entries: Seq[JobRelatedPropertyEntry] = relatedPropertyTableValue.entries
    // The maxBy below would throw on an empty sequence, so an empty table is reported first.
    if (entries.isEmpty) throw ArcadeNoValueException(s"There are no entries for related property table: '$tableName'")

    val properties = rowId match {
      case Some(id) =>
        entries.find(e => e.id == id).getOrElse {
          throw ArcadeNoValueException(s"Could not find rowId '$id'")
        }.properties

      case None =>
        entries.maxBy(_.createdDate).properties
    }

    val rawValue: Any = relatedPropertyTableValue.featureServiceProperties match {
      case Some(fsProps) =>
        val uniqueIdPropName = fsProps.featureServiceUniqueId

        // The unique id must exist in the chosen row and hold a value. Its string form keys the
        // feature service queries below.
        val uniqueIdValue = properties.find(_.propertyName.equalsIgnoreCase(uniqueIdPropName))
          .getOrElse {
            throw ArcadeNoValueException(s"Could not find the unique FS value '$uniqueIdPropName' in table '$tableName'")
          }.value.getOrElse {
            throw ArcadeNoValueException(s"No fs unique id value in table '$tableName'")
          }.toString

        logger.trace(s"Unique fs id value: $uniqueIdValue")

        if (uniqueIdPropName.equals(propertyName)) uniqueIdValue
        else if (propertyName == ReservedWords.ExtendedPropertyField.Shape) {
          Try(fsUtils.queryGeometry(fsProps, uniqueIdValue).blockingWait).toOption match {
            case Some(geometry: MapGeometry) =>
              if (spatialReference == geometry.getSpatialReference) {
                geometry.getGeometry
              } else geomUtils.projectMapGeometry(geometry, spatialReference).getGeometry

            case None => throw ArcadeNoValueException(s"Could not extract geometry from table $tableName")
          }
        }
        else Try(fsUtils.querySingleField(fsProps, propertyName, uniqueIdValue).blockingWait).toOption match {
          case Some(value) => value
          case None => throw ArcadeNoValueException(s"Could not extract '$propertyName' from table '$tableName'")
        }

      case None =>
        if (propertyName == ReservedWords.ExtendedPropertyField.Shape) {
          throw ArcadeNoValueException(s"Cannot get geometry from table")
        }

        // The geometry check above runs first, so a plain table never reaches this lookup for the
        // shape field.
        properties.find(_.propertyName == propertyName).getOrElse {
          throw ArcadeNoValueException(s"Could not find property '$propertyName'")
        }.value.getOrElse("")
    }

    if (propertyName != ReservedWords.ExtendedPropertyField.Shape) {
      ArcadeHelper.encodeValue(cleanValue(rawValue))
    } else {
      rawValue
    }
  }

  /**
   * Produces the string that gets encoded. A ZonedDateTime becomes epoch milliseconds, so a time
   * one second after the Unix epoch gives 1000; anything else uses toString.
   */
  private def cleanValue(rawValue: Any): String = {
    rawValue match {
      case datetime: ZonedDateTime => datetime.toInstant.toEpochMilli.toString
      case _ => rawValue.toString
    }
  }

  /**
   * Holds one job and fetches related data on demand, each call blocking up to the timeout. Each
   * lazy value is loaded on first access and then kept, and a load that throws is tried again on
   * the next access. A diagram or record set given at construction replaces the database call.
   */
  class JobInfo(val job: DataStoreJob,
                maybeDiagram: Option[Diagram],
                maybeRecords: Option[LatestJobProgressRecords]) {
    lazy val jobComments: Seq[JobComment] =
      db.jobsDB.getJobComments(job.jobId).blockingWait

    lazy val diagram: Diagram = maybeDiagram.getOrElse {
      db.configDB.getDiagram(job.diagram, job.diagramVersion).blockingWait
    }

    lazy val records: LatestJobProgressRecords = maybeRecords.getOrElse {
      db.jobsDB.getLatestJobProgress(job.jobId).blockingWait
    }

    /**
     * A JobLocationException means the job has no location and becomes None. Other failures
     * propagate through get.
     */
    lazy val location: Option[DataStoreLocation] = Try {
      db.jobsDB.getJobLocation(job.jobId).blockingWait
    }.map(loc => Some(loc)).recover {
      case _: JobLocationException => None
    }.get
  }
}
