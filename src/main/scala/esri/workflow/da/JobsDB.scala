package esri.workflow.da

import java.time.ZonedDateTime

import akka.Done
import akka.stream.scaladsl.Source
import akka.util.ByteString
import com.google.inject.ImplementedBy
import esri.workflow.WorkflowConstants
import esri.workflow.WorkflowConstants.{Fields, Layers, Tables, Views}
import esri.workflow.WorkflowConstants.FeatureLayerProperties.{Attributes, Features}
import esri.workflow.da.featureLayer._
import esri.workflow.exceptions.{InvalidArgumentException, JobLocationException, JobNotFoundException, MissingConfigItemException, WorkflowDataStoreException, WorkflowException}
import esri.workflow.models.{JobProgressRecord, StepAction}
import esri.workflow.models.da.{AttachmentInfo, DataStoreCurrentStep, DataStoreExtendedPropertyTableDefinition, DataStoreJob, DataStoreJobAttachmentDescription, DataStoreJobBasic, DataStoreJobUpgradeDescription, DataStoreLocation, JobGeometry, JobOptions}
import esri.workflow.models.da.diagram.JobDiagram
import esri.workflow.models.rest.{AssignedType, FieldType, GroupedValue, Hold, HoldDetails, JobComment, JobExtendedPropertyTable, JobHistory, JobQuery, JobQueryResult, JobRelatedPropertyTable, JobStatistics, JobStatisticsQuery, QueryResultFieldDefinition, SortOrder}
import esri.workflow.models.steps.GeometryType
import esri.workflow.utils.ExtPropertiesUtils.{ExtPropMap, RelPropAddMap, RelPropDeleteMap, RelPropUpdateMap}
import esri.workflow.utils.{AtomicSequenceApi, GeomUtils, LatestJobProgressRecords, WMXStringUtils, ZonedDateTimeFactory}
import play.api.{Configuration, Logger}
import play.api.libs.json._

import scala.concurrent.Future
import scala.util.Try

/**
 * Job data access: jobs, their progress records, holds, history, comments, attachments, location and
 * extended properties, all kept in the feature layers of the workflow item.
 */
@ImplementedBy(classOf[JobsDBImpl])
trait JobsDB extends DBChild {
  import JobsDB.JobFields

  protected val geomUtils: GeomUtils
  protected val stringUtils: WMXStringUtils
  protected val dateTimeFactory: ZonedDateTimeFactory
  protected val atomicSequenceApi: AtomicSequenceApi
  protected val config: Configuration

  private lazy val jobsLogger: Logger = Logger(classOf[JobsDB])

  private implicit lazy val attachmentReader: HitReader[DataStoreJobAttachmentDescription] = DataStoreJobAttachmentDescription.JobAttachmentDescriptionHitReader
  private implicit lazy val attachmentIndexable: Indexable[DataStoreJobAttachmentDescription] = DataStoreJobAttachmentDescription.JobAttachmentDescriptionIndexable
  private implicit lazy val historyReader: HitReader[JobHistory] = JobHistory.JobHistoryHitReader
  private implicit lazy val historyIndexable: Indexable[JobHistory] = JobHistory.JobHistoryIndexable
  private implicit lazy val locationReader: GeometryHitReader[DataStoreLocation] = DataStoreLocation.DataStoreLocationHitReader
  private implicit lazy val jobDiagramReads: Reads[JobDiagram] = JobDiagram.r

  /** All rows that match, page after page */
  private val allRows = QueryOptions(resultRecordCount = Some(-1))
  /** All rows, oldest first (by the editor-tracking creation date, then by object id) */
  private val oldestFirst = allRows.copy(orderByFields = Seq(s"${Fields.editorTrackingCreatedDate} ASC", s"${Fields.objectId} ASC"))
  private val newestFirst = allRows.copy(orderByFields = Seq(s"${Fields.editorTrackingCreatedDate} DESC", s"${Fields.objectId} DESC"))
  /** All rows in the order they were added */
  private val inAddedOrder = allRows.copy(orderByFields = Seq(s"${Fields.objectId} ASC"))

  private def extTable(tableId: String): String = s"${Fields.tableExt}$tableId"

  private def jobWhere(jobId: String): String = getWhere(Fields.jobId, Seq(jobId))

  private def stepWhere(stepId: String): String = getWhere(JobFields.stepId, Seq(stepId))

  private def attributes(hit: JsValue): JsObject = (hit \ Attributes).asOpt[JsObject].getOrElse(Json.obj())

  private def feature(attributes: JsObject): JsObject = Json.obj(Attributes -> attributes)

  private def epochMillis(date: ZonedDateTime): JsValue = JsNumber(date.toInstant.toEpochMilli)

  /** The value of a field of a row, its name matched ignoring case */
  private def fieldValue(row: JsObject, field: String): JsValue = row.value.find(_._1.equalsIgnoreCase(field)).map(_._2).getOrElse(JsNull)

  /** Field name to field type, from the fields of a query response */
  private def fieldTypes(fields: JsValue): Map[String, FieldType] = fields.asOpt[Seq[JsObject]].getOrElse(Nil).flatMap { f =>
    (f \ "name").asOpt[String].map(_ -> ((f \ "type").asOpt[String].getOrElse("") match {
      case "esriFieldTypeSmallInteger" | "esriFieldTypeInteger" | "esriFieldTypeBigInteger" | "esriFieldTypeOID" => FieldType.Integer
      case "esriFieldTypeDouble" | "esriFieldTypeSingle" => FieldType.Double
      case "esriFieldTypeDate" => FieldType.DateTime
      case _ => FieldType.String
    }))
  }.toMap

  // ------------------------------------------------------------------------------------------------
  // Jobs
  // ------------------------------------------------------------------------------------------------

  /**
   * Job rows with the name of their job template, which the jobs table does not store, added to
   * their attributes.
   */
  private def queryJobsRaw(where: String, queryOptions: QueryOptions = allRows)(implicit ctx: RequestContext): Future[Seq[JsValue]] = for {
    hits <- layer(Tables.jobs).queryFeaturesRaw(where, queryOptions)
    templateIds = hits.flatMap(h => (attributes(h) \ Fields.jobTemplateId).asOpt[String]).distinct
    names <- if (templateIds.isEmpty) Future.successful(Map.empty[String, String]) else {
      layer(Tables.jobTemplates).queryFeaturesRaw(getWhere(Fields.jobTemplateId, templateIds),
        allRows.copy(outFields = Seq(Fields.jobTemplateId, Fields.jobTemplateName))).map(_.flatMap { h =>
        val a = attributes(h)
        for {
          id <- (a \ Fields.jobTemplateId).asOpt[String]
          name <- (a \ Fields.jobTemplateName).asOpt[String]
        } yield id -> name
      }.toMap)
    }
  } yield hits.map { h =>
    val a = attributes(h)
    if ((a \ Fields.jobTemplateName).asOpt[String].isDefined) h
    else feature(a + (Fields.jobTemplateName -> JsString((a \ Fields.jobTemplateId).asOpt[String].flatMap(names.get).getOrElse(""))))
  }

  def getJob(jobId: String)(implicit ctx: RequestContext): Future[DataStoreJob] = getJob(jobId, JobOptions())

  // Callers pass the context either way. A member called both as f(a)(ctx) and as f(a, ctx) has a
  // second form whose DummyImplicit keeps the two apart after erasure.

  def getJob(jobId: String, ctx: RequestContext)(implicit d: DummyImplicit): Future[DataStoreJob] = getJob(jobId, JobOptions())(ctx)

  /**
   * The job, with its extended and related properties when options.extProps is set and its active
   * holds when options.holds is set.
   */
  def getJob(jobId: String, options: JobOptions)(implicit ctx: RequestContext): Future[DataStoreJob] = for {
    hits <- queryJobsRaw(jobWhere(jobId))
    job = hits.headOption.map(DataStoreJob.DataStoreJobHitReader.read(_)).getOrElse(throw new JobNotFoundException(s"Job $jobId was not found"))
    (extended, related) <- if (options.extProps) getJobPropertyTables(job) else Future.successful((None, None))
    holds <- if (options.holds) getActiveHolds(jobId).map(Some(_)) else Future.successful(None)
  } yield job.copy(extendedProperties = extended, relatedProperties = related, holds = holds)

  def getJobBasic(jobId: String)(implicit ctx: RequestContext): Future[DataStoreJobBasic] =
    queryJobsRaw(jobWhere(jobId)).map(_.headOption.map(DataStoreJobBasic.DataStoreJobBasicHitReader.read(_))
      .getOrElse(throw new JobNotFoundException(s"Job $jobId was not found")))

  def getJobBasic(jobId: String, ctx: RequestContext)(implicit d: DummyImplicit): Future[DataStoreJobBasic] = getJobBasic(jobId)(ctx)

  def getJobsBasic(where: String, ctx: RequestContext): Future[Seq[DataStoreJobBasic]] =
    queryJobsRaw(where)(ctx).map(_.map(DataStoreJobBasic.DataStoreJobBasicHitReader.read(_)))

  /**
   * Writes the jobs, their extended and related property rows, their location and the progress
   * record of their first step in one edit that is rolled back as a whole on failure.
   *
   * @return the ids of the jobs
   */
  def createJobs(jobs: Seq[DataStoreJob], extendedProperties: ExtPropMap, relatedProperties: RelPropAddMap,
                 geometryType: GeometryType, geometry: Option[String], step: DataStoreCurrentStep,
                 checkForUniqueJobId: Boolean)(implicit ctx: RequestContext): Future[Seq[String]] = {
    val now = dateTimeFactory.now()
    val location = geometry.filter(_.trim.nonEmpty)
    val checked = if (!checkForUniqueJobId) Future.successful(Done) else {
      Future.sequence(jobs.map(job => helpers.duplicatesExist(client, ctx, Tables.jobs, Fields.jobId, job.jobId, None).map { exists =>
        if (exists) throw new InvalidArgumentException(s"A job with id ${job.jobId} already exists")
      })).map(_ => Done)
    }
    checked.flatMap { _ =>
      val jobAdds = jobs.map(job => DataStoreJob.DataStoreJobIndexable.json(job.copy(hasLocation = location.map(_ => 1.toShort).orElse(job.hasLocation))))
      val extAdds = extendedProperties.toSeq.map { case (tableId, fields) =>
        ApplyEditLayer(extTable(tableId), adds = jobs.map(job => feature(extPropertiesUtils.createJson(fields) + (Fields.jobId -> JsString(job.jobId)))))
      }
      val relAdds = relatedProperties.toSeq.map { case (tableId, rows) =>
        ApplyEditLayer(extTable(tableId), adds = for (job <- jobs; row <- rows) yield {
          val attrs = extPropertiesUtils.createJson(row) + (Fields.jobId -> JsString(job.jobId))
          // each job's row needs its own id
          feature(if (jobs.size > 1 && attrs.keys.contains(Fields.workflowGuid)) attrs + (Fields.workflowGuid -> JsString(stringUtils.uniqueId())) else attrs)
        })
      }
      val locationAdds = location.toSeq.map { g =>
        ApplyEditLayer(Layers.locations, adds = jobs.map(job =>
          JobGeometry.JobGeometryLocationIndexable.json(geomUtils.convertJobGeometryToPolygon(JobGeometry(job.jobId, Json.parse(g)), geometryType))))
      }
      val progressAdds = step.currentStepId.toSeq.map(stepId => ApplyEditLayer(Tables.jobProgress, adds = jobs.map(job =>
        JobProgressRecord.JobProgressRecordIndexable.json(JobProgressRecord(job.jobId, stepId, step.assignedTo, step.assignedType, now, StepAction.Activated)))))
      val edits = ApplyEditLayer(Tables.jobs, adds = jobAdds) +: (extAdds ++ relAdds ++ locationAdds ++ progressAdds)
      client.applyEdits(ctx, edits.filter(_.adds.nonEmpty)).map { ok =>
        if (!ok) throw new WorkflowDataStoreException("Unable to create the jobs")
        jobs.map(_.jobId)
      }
    }
  }

  /** Sets the given stored fields (snake_case names) of the job */
  def updateJobProperties(jobId: String, properties: JsObject)(implicit ctx: RequestContext): Future[Done] =
    layer(Tables.jobs).calculate(jobWhere(jobId), properties.value.toMap).map { count =>
      if (count == 0) throw new WorkflowDataStoreException(s"Unable to update the properties of job $jobId")
      Done
    }

  def updateJobStatus(jobId: String, status: String)(implicit ctx: RequestContext): Future[Boolean] =
    layer(Tables.jobs).calculate(jobWhere(jobId), Map(Fields.jobStatus -> JsString(status))).map(_ > 0)

  /**
   * Marks the jobs closed, with the end date now and the final status, if any, as their status.
   *
   * @param messageCode why the jobs were closed, for the log
   */
  def closeJobs(jobIds: Seq[String], finalStatus: Option[String], messageCode: Option[String])(implicit ctx: RequestContext): Future[Boolean] = {
    jobsLogger.debug(s"Closing jobs ${jobIds.mkString(",")}${messageCode.map(c => s" ($c)").getOrElse("")}")
    val values = Map(JobFields.closed -> JsNumber(1), JobFields.endDate -> epochMillis(dateTimeFactory.now())) ++
      finalStatus.map(s => Fields.jobStatus -> JsString(s))
    if (jobIds.isEmpty) Future.successful(false) else layer(Tables.jobs).calculate(makeJobIdWhere(jobIds, None), values).map(_ > 0)
  }

  /** Opens closed jobs again, clearing their end date */
  def reopenJobs(jobIds: Seq[String])(implicit ctx: RequestContext): Future[Boolean] =
    if (jobIds.isEmpty) Future.successful(false)
    else layer(Tables.jobs).calculate(makeJobIdWhere(jobIds, Some(s"${JobFields.closed} = 1")),
      Map(JobFields.closed -> JsNumber(0), JobFields.endDate -> JsNull)).map(_ > 0)

  /**
   * Deletes the jobs with everything that belongs to them: progress, holds, history, comments,
   * attachments, location and the rows of their extended property tables.
   *
   * @return whether any job was deleted
   */
  def deleteJobs(jobIds: Seq[String])(implicit ctx: RequestContext): Future[Boolean] = if (jobIds.isEmpty) Future.successful(false) else {
    val where = makeJobIdWhere(jobIds, None)
    for {
      templateIds <- getJobTemplateIdMap(jobIds, None).map(_.values.flatten.toSeq.distinct)
      tableIds <- Future.sequence(templateIds.map(id => getJobTemplate(id, ctx)
        .map(_.extendedPropertyTableDefinitions.getOrElse(Nil).map(_.tableId))
        .recover { case _: MissingConfigItemException => Nil })).map(_.flatten.distinct)
      _ <- Future.sequence((Seq(Tables.jobProgress, Tables.jobHolds, Tables.jobHistory, Tables.jobComments, Tables.jobAttachments, Layers.locations) ++
        tableIds.map(extTable)).map(name => layer(name).deleteFeaturesByQuery(where)))
      deleted <- layer(Tables.jobs).deleteFeaturesByQuery(where)
    } yield deleted
  }

  /**
   * Moves the jobs to the latest version of their diagram.
   *
   * @return the ids of the jobs that were moved
   */
  def upgradeJobs(jobIds: Seq[String])(implicit ctx: RequestContext): Future[Seq[String]] = if (jobIds.isEmpty) Future.successful(Nil) else {
    for {
      hits <- layer(Tables.jobs).queryFeaturesRaw(makeJobIdWhere(jobIds, None), allRows.copy(outFields = Seq(Fields.jobId, JobFields.diagram, Fields.diagramVersion)))
      jobs = hits.map(attributes).flatMap(a => for {
        id <- (a \ Fields.jobId).asOpt[String]
        d <- a.asOpt[DataStoreJobUpgradeDescription]
      } yield id -> d)
      upgraded <- Future.sequence(jobs.groupBy(_._2.diagram).toSeq.map { case (diagramId, diagramJobs) =>
        getDiagramMatch(diagramId, None, Seq(Fields.diagramVersion), ctx).flatMap { rows =>
          val moved: Future[Seq[String]] = rows.headOption.flatMap(r => (r \ Fields.diagramVersion).asOpt[Int]).filter(_ >= 0) match {
            case Some(latest) =>
              val ids = diagramJobs.filter(_._2.diagramVersion != latest).map(_._1)
              if (ids.isEmpty) Future.successful(Seq.empty[String])
              else layer(Tables.jobs).calculate(makeJobIdWhere(ids, None), Map(Fields.diagramVersion -> JsNumber(latest))).map(_ => ids)
            case None => Future.successful(Seq.empty[String])
          }
          moved
        }
      })
    } yield upgraded.flatten
  }

  /** Gives the parent job a reference id, unless it has one */
  def populateParentRefId(parentJobId: String, refId: String)(implicit ctx: RequestContext): Future[Done] =
    layer(Tables.jobs).calculate(makeJobIdWhere(Seq(parentJobId), Some(parentRefIdAdditionalWhere)),
      Map(Fields.parentJobRefId -> JsString(refId))).map(_ => Done)

  /** Job id to job template id; None for a job that was not found */
  def getJobTemplateIdMap(jobIds: Seq[String], additionalWhere: Option[String])(implicit ctx: RequestContext): Future[Map[String, Option[String]]] =
    if (jobIds.isEmpty) Future.successful(Map.empty) else {
      layer(Tables.jobs).queryFeaturesRaw(makeJobIdWhere(jobIds, additionalWhere), allRows.copy(outFields = Seq(Fields.jobId, Fields.jobTemplateId))).map { hits =>
        val found = hits.map(attributes).flatMap(a => (a \ Fields.jobId).asOpt[String].map(_ -> (a \ Fields.jobTemplateId).asOpt[String])).toMap
        jobIds.map(id => id -> found.get(id).flatten).toMap
      }
    }

  /**
   * The next value of the item's job-name sequence. A new sequence starts after the highest job
   * object id.
   */
  def getNextJobNameSeqValue()(implicit ctx: RequestContext): Future[Long] =
    atomicSequenceApi.incrementAndGet(s"${ctx.itemId}_jobNameSequence",
      layer(Tables.jobs).getStats(WorkflowConstants.getAllWhereClause, "max", Fields.objectId).recover { case _: Exception => 0L })

  // ------------------------------------------------------------------------------------------------
  // Search and statistics
  // ------------------------------------------------------------------------------------------------

  /** The fields of the search view, cached per item (clearCachedData removes them) */
  private def searchFields(implicit ctx: RequestContext): Future[Seq[Field]] =
    cache.getOrElseUpdate[Seq[Field]](s"${ctx.itemId}_searchFields")(layer(Views.jobSearchExt).getFields)

  private def searchField(fields: Seq[Field], name: String): String =
    fields.find(_.name.equalsIgnoreCase(name)).map(_.name).getOrElse(throw new InvalidArgumentException(s"Unknown field $name"))

  /**
   * The caller's where clause, the free text (matched in every text field of the search view), the
   * location condition and the template where clause that limits what the caller may see, all
   * joined with AND.
   */
  private def searchWhere(q: Option[String], search: Option[String], hasLocation: Option[Boolean], templateWhere: Option[String],
                          fields: Seq[Field]): String = {
    val text = search.map(_.trim).filter(_.nonEmpty).map { s =>
      fields.filter(_.`type` == "esriFieldTypeString").map(f => s"UPPER(${f.name}) LIKE '%${escapeQuotes(s.toUpperCase)}%'").mkString(" OR ")
    }
    val location = hasLocation.map(has => if (has) s"${JobFields.hasLocation} = 1" else s"${JobFields.hasLocation} IS NULL OR ${JobFields.hasLocation} = 0")
    val where = and(Seq(q, text, location, templateWhere).flatten.map(_.trim): _*)
    if (where.isEmpty) WorkflowConstants.getAllWhereClause else where
  }

  /** Runs a job search on the search view, limited by the caller's template where clause */
  def searchJobs(query: JobQuery, templateWhere: Option[String])(implicit ctx: RequestContext): Future[JobQueryResult] = for {
    fields <- searchFields
    outFields = query.fields.filter(_.nonEmpty).getOrElse(fields.map(_.name)).map(searchField(fields, _))
    orderBy = query.sortFields.getOrElse(Nil).map(s => s"${searchField(fields, s.field)} ${if (s.sortOrder == SortOrder.Desc) "DESC" else "ASC"}")
    where = searchWhere(query.q, query.search, query.hasLocation, templateWhere, fields)
    (fieldsJson, hits) <- layer(Views.jobSearchExt).queryFeaturesRawWithFieldTypes(where,
      QueryOptions(outFields, orderBy, Some(query.num), Some(query.start), None, query.spatialExtent))
  } yield {
    val types = fieldTypes(fieldsJson)
    val definitions = outFields.map(f => QueryResultFieldDefinition(f, types.find(_._1.equalsIgnoreCase(f)).map(_._2).getOrElse(FieldType.String)))
    val results = hits.map(attributes).map(a => outFields.map(fieldValue(a, _)))
    val nextStart = if (results.nonEmpty && results.size >= query.num) query.start + results.size else -1
    JobQueryResult(query.q.getOrElse(""), definitions, results, query.start, nextStart, results.size)
  }

  /** Counts jobs on the search view, grouped by a field if asked, limited by the template where clause */
  def getJobStatistics(query: JobStatisticsQuery, templateWhere: Option[String])(implicit ctx: RequestContext): Future[JobStatistics] = for {
    fields <- searchFields
    groupBy = query.groupBy.map(_.trim).filter(_.nonEmpty).map(searchField(fields, _))
    json <- layer(Views.jobSearchExt).getJobStatistics(searchWhere(query.q, query.search, query.hasLocation, templateWhere, fields),
      None, groupBy, query.spatialExtent)
  } yield groupBy match {
    case None => JobStatistics((json \ "count").asOpt[Int].getOrElse(0))
    case Some(field) =>
      val values = (json \ Features).asOpt[Seq[JsValue]].getOrElse(Nil).map(attributes).map { a =>
        val value = fieldValue(a, field) match {
          case JsString(s) => s
          case JsNull => ""
          case other => other.toString
        }
        GroupedValue(value, fieldValue(a, "num").asOpt[Int].getOrElse(0))
      }
      JobStatistics(values.map(_.count).sum, Some(field), Some(values))
  }

  // ------------------------------------------------------------------------------------------------
  // Progress
  // ------------------------------------------------------------------------------------------------

  /** The latest record of each step of the job, newest first */
  def getLatestJobProgress(jobId: String)(implicit ctx: RequestContext): Future[LatestJobProgressRecords] =
    layer(Tables.jobProgress).queryFeatures[JobProgressRecord](jobWhere(jobId), newestFirst).map { records =>
      val seen = scala.collection.mutable.Set[String]()
      LatestJobProgressRecords(records.toList.filter(r => seen.add(r.stepId)))
    }

  def getLatestJobProgress(jobId: String, ctx: RequestContext)(implicit d: DummyImplicit): Future[LatestJobProgressRecords] = getLatestJobProgress(jobId)(ctx)

  /** Every record of the step, oldest first */
  def getJobProgressByStep(jobId: String, stepId: String)(implicit ctx: RequestContext): Future[Seq[JobProgressRecord]] =
    layer(Tables.jobProgress).queryFeatures[JobProgressRecord](and(jobWhere(jobId), stepWhere(stepId)), oldestFirst).map(_.toList)

  def getJobProgressByStep(jobId: String, stepId: String, ctx: RequestContext)(implicit d: DummyImplicit): Future[Seq[JobProgressRecord]] = getJobProgressByStep(jobId, stepId)(ctx)

  /** Writes a progress record dated now; None when it could not be written */
  def writeJobProgress(jobId: String, stepId: String, assignedTo: Option[String], assignedType: AssignedType, action: StepAction,
                       details: Option[String], output: Option[String])(implicit ctx: RequestContext): Future[Option[JobProgressRecord]] = {
    val record = JobProgressRecord(jobId, stepId, assignedTo, assignedType, dateTimeFactory.now(), action, details, output)
    layer(Tables.jobProgress).addFeature(record).map(added => if (added) Some(record) else None)
  }

  // ------------------------------------------------------------------------------------------------
  // Holds and dependencies
  // ------------------------------------------------------------------------------------------------

  private val activeHold = s"${JobFields.releasedDate} IS NULL"

  private def queryHolds(where: String)(implicit ctx: RequestContext): Future[Seq[Hold]] =
    layer(Tables.jobHolds).queryFeatures[Hold](where, inAddedOrder).map(_.toList)

  /** The hold details of a Held record, which a new Held record of the step keeps */
  private def heldDetails(record: JobProgressRecord): HoldDetails =
    if (record.stepAction != StepAction.Held) HoldDetails(None)
    else record.stepDetails.flatMap(s => Try(Json.parse(s).asOpt[HoldDetails]).toOption.flatten).getOrElse(HoldDetails(None))

  private def writeHeld(record: JobProgressRecord, details: HoldDetails)(implicit ctx: RequestContext): Future[Option[JobProgressRecord]] =
    writeJobProgress(record.jobId, record.stepId, record.stepAssignedTo, record.stepAssignedType, StepAction.Held, Some(Json.toJson(details).toString), None)

  private def addHoldRow(hold: Hold)(implicit ctx: RequestContext): Future[Done] = layer(Tables.jobHolds).addFeature(hold).map { added =>
    if (!added) throw new WorkflowDataStoreException(s"Unable to add hold ${hold.holdId} to step ${hold.stepId} of job ${hold.jobId}")
    Done
  }

  /** Releases the active holds that match, returning the id of the first */
  private def releaseHolds(where: String, releasedBy: String, what: String)(implicit ctx: RequestContext): Future[String] = {
    val holdsWhere = and(where, activeHold)
    for {
      holds <- queryHolds(holdsWhere)
      hold = holds.headOption.getOrElse(throw new WorkflowException(s"No $what to release was found"))
      _ <- layer(Tables.jobHolds).calculate(holdsWhere, Map(JobFields.releasedBy -> JsString(releasedBy), JobFields.releasedDate -> epochMillis(dateTimeFactory.now())))
    } yield hold.holdId
  }

  /** The job's holds and dependencies that are not released */
  def getActiveHolds(jobId: String)(implicit ctx: RequestContext): Future[Seq[Hold]] = queryHolds(and(jobWhere(jobId), activeHold))

  def getActiveHolds(jobId: String, stepId: String)(implicit ctx: RequestContext): Future[Seq[Hold]] =
    queryHolds(and(jobWhere(jobId), stepWhere(stepId), activeHold))

  /** The step's dependencies on other jobs that are not released */
  def getActiveDependencies(jobId: String, stepId: String)(implicit ctx: RequestContext): Future[Seq[Hold]] =
    queryHolds(and(jobWhere(jobId), stepWhere(stepId), s"${JobFields.dependentJobId} IS NOT NULL", activeHold))

  /** The unreleased dependencies of other jobs' steps on the job (on one of its steps when stepId is given) */
  def getDependentHolds(dependentJobId: String, dependentStepId: Option[String])(implicit ctx: RequestContext): Future[Seq[Hold]] =
    queryHolds(and(getWhere(JobFields.dependentJobId, Seq(dependentJobId)),
      dependentStepId.map(id => getWhere(JobFields.dependentStepId, Seq(id))).getOrElse(""), activeHold))

  /**
   * Puts a step on hold: writes the hold and a Held record of the step, which keeps the details of
   * an earlier hold of the step.
   */
  def addHold(jobId: String, stepId: String, holdId: String, setBy: String, record: JobProgressRecord,
              scheduledRelease: Option[ZonedDateTime], taskId: Option[String] = None)(implicit ctx: RequestContext): Future[Option[JobProgressRecord]] = {
    val previous = heldDetails(record)
    val details = HoldDetails(scheduledRelease.orElse(previous.scheduledRelease), taskId.orElse(previous.taskId), previous.dependency,
      if (scheduledRelease.isEmpty) Some(true) else previous.manual)
    for {
      _ <- addHoldRow(Hold(jobId, stepId, holdId, setBy, dateTimeFactory.now(), scheduledRelease))
      written <- writeHeld(record, details)
    } yield written
  }

  /**
   * Makes the step depend on another job (or on one of its steps). A dependency that is already met
   * is stored as released; one that is not puts the step's active record on hold.
   */
  def addDependency(jobId: String, stepId: String, holdId: String, setBy: String, active: Option[JobProgressRecord],
                    dependentJobId: String, dependentStepId: Option[String], alreadyMet: Boolean)(implicit ctx: RequestContext): Future[Done] = {
    val now = dateTimeFactory.now()
    val released = if (alreadyMet) Some(now) else None
    for {
      _ <- addHoldRow(Hold(jobId, stepId, holdId, setBy, now, None, released.map(_ => setBy), released, Some(dependentJobId), dependentStepId))
      _ <- active.filter(_ => !alreadyMet).map(addDependencyRecord).getOrElse(Future.successful(None))
    } yield Done
  }

  /** Writes a Held record that marks the step as waiting on a dependency */
  def addDependencyRecord(active: JobProgressRecord)(implicit ctx: RequestContext): Future[Option[JobProgressRecord]] =
    writeHeld(active, heldDetails(active).copy(dependency = Some(true)))

  /** Releases the step's manual and scheduled holds; gives the id of the released hold */
  def releaseHold(jobId: String, stepId: String, releasedBy: String, assignedTo: Option[String], assignedType: AssignedType)
                 (implicit ctx: RequestContext): Future[String] =
    releaseHolds(and(jobWhere(jobId), stepWhere(stepId), s"${JobFields.dependentJobId} IS NULL"), releasedBy, s"hold of step $stepId of job $jobId")

  /** Releases the step's dependency on the other job (or its step); gives the id of the released hold */
  def releaseDependency(jobId: String, stepId: String, dependentJobId: String, dependentStepId: Option[String], releasedBy: String,
                        assignedTo: Option[String], assignedType: AssignedType)(implicit ctx: RequestContext): Future[String] =
    releaseHolds(and(jobWhere(jobId), stepWhere(stepId), getWhere(JobFields.dependentJobId, Seq(dependentJobId)),
      dependentStepId.map(id => getWhere(JobFields.dependentStepId, Seq(id))).getOrElse(s"${JobFields.dependentStepId} IS NULL")),
      releasedBy, s"dependency of step $stepId of job $jobId on job $dependentJobId")

  // ------------------------------------------------------------------------------------------------
  // History and comments
  // ------------------------------------------------------------------------------------------------

  def writeJobHistory(entry: JobHistory)(implicit ctx: RequestContext): Future[Boolean] = layer(Tables.jobHistory).addFeature(entry)

  /** The step's history, oldest first */
  def getJobHistoryForStep(jobId: String, stepId: String)(implicit ctx: RequestContext): Future[Seq[JobHistory]] =
    layer(Tables.jobHistory).queryFeatures[JobHistory](and(jobWhere(jobId), stepWhere(stepId)), oldestFirst).map(_.toList)

  /** The job's history, oldest first */
  def getJobHistory(jobId: String)(implicit ctx: RequestContext): Future[Seq[JobHistory]] =
    layer(Tables.jobHistory).queryFeatures[JobHistory](jobWhere(jobId), oldestFirst).map(_.toList)

  def addJobComment(comment: JobComment)(implicit ctx: RequestContext): Future[Boolean] =
    layer(Tables.jobComments).addFeature(comment.copy(lastModified = comment.lastModified.orElse(Some(dateTimeFactory.now()))))

  /** The job's comments, in the order they were added */
  def getJobComments(jobId: String)(implicit ctx: RequestContext): Future[Seq[JobComment]] =
    layer(Tables.jobComments).queryFeatures[JobComment](jobWhere(jobId), inAddedOrder).map(_.toList)

  // ------------------------------------------------------------------------------------------------
  // Attachments
  // ------------------------------------------------------------------------------------------------

  private def attachmentWhere(jobId: String, attachmentId: String): String = and(jobWhere(jobId), getWhere(Fields.globalId, Seq(attachmentId)))

  def getJobAttachments(jobId: String)(implicit ctx: RequestContext): Future[Seq[DataStoreJobAttachmentDescription]] =
    layer(Tables.jobAttachments).queryFeatures[DataStoreJobAttachmentDescription](jobWhere(jobId), inAddedOrder).map(_.toList)

  /** The attachment's description, the information on its content and the content */
  def getAttachment(jobId: String, attachmentId: String)(implicit ctx: RequestContext): Future[(DataStoreJobAttachmentDescription, AttachmentInfo, Source[ByteString, _])] = {
    val attachments = layer(Tables.jobAttachments)
    for {
      found <- attachments.queryFeatures[DataStoreJobAttachmentDescription](attachmentWhere(jobId, attachmentId))
      description = found.headOption.getOrElse(throw new JobNotFoundException(s"Attachment $attachmentId of job $jobId was not found"))
      infos <- attachments.getFeatureAttachmentMetadata(description.attachmentId)
      info = infos.headOption.getOrElse(throw new JobNotFoundException(s"Attachment $attachmentId of job $jobId has no content"))
      content <- attachments.getFeatureAttachment(info.url)
    } yield (description, info, content)
  }

  /** Uploads the content and adds the attachment's description with the content attached to it */
  def addAttachment(description: DataStoreJobAttachmentDescription, content: Source[ByteString, _], filename: String,
                    contentType: Option[String], size: Long)(implicit ctx: RequestContext): Future[Done] = for {
    uploadId <- client.upload(ctx, content, filename, contentType, size)
    _ <- layer(Tables.jobAttachments).applyEdits(adds = Seq(description.attachmentId -> description),
      attachmentAdds = Seq(Attachment(description.attachmentBlobId.getOrElse(stringUtils.uniqueUUID()), Some(description.attachmentId),
        contentType.getOrElse("application/octet-stream"), filename, uploadId)))
  } yield Done

  /** Adds attachments that link to a URL (attachmentUri) and have no content */
  def addLinkedAttachments(descriptions: Seq[DataStoreJobAttachmentDescription])(implicit ctx: RequestContext): Future[Done] =
    if (descriptions.isEmpty) Future.successful(Done)
    else layer(Tables.jobAttachments).applyEdits(adds = descriptions.map(d => d.attachmentId -> d))

  /** Updates the attachment's description */
  def updateAttachment(description: DataStoreJobAttachmentDescription)(implicit ctx: RequestContext): Future[Done] =
    layer(Tables.jobAttachments).applyEdits(updates = Seq(description.attachmentId -> description))

  /** Updates the attachment's description and replaces its content */
  def updateAttachment(description: DataStoreJobAttachmentDescription, content: Source[ByteString, _], filename: String,
                       contentType: Option[String], size: Long)(implicit ctx: RequestContext): Future[Done] = {
    val attachments = layer(Tables.jobAttachments)
    for {
      uploadId <- client.upload(ctx, content, filename, contentType, size)
      existing <- attachments.getFeatureAttachmentMetadata(description.attachmentId)
      attachment = Attachment(existing.headOption.map(_.globalId).orElse(description.attachmentBlobId).getOrElse(stringUtils.uniqueUUID()),
        Some(description.attachmentId), contentType.getOrElse("application/octet-stream"), filename, uploadId)
      _ <- attachments.applyEdits(updates = Seq(description.attachmentId -> description),
        attachmentAdds = if (existing.isEmpty) Seq(attachment) else Nil, attachmentUpdates = if (existing.isEmpty) Nil else Seq(attachment))
    } yield Done
  }

  /** Deletes the attachment with its content; false when the job has no such attachment */
  def deleteAttachment(jobId: String, attachmentId: String)(implicit ctx: RequestContext): Future[Boolean] = {
    val attachments = layer(Tables.jobAttachments)
    attachments.getCount(attachmentWhere(jobId, attachmentId)).flatMap { count =>
      if (count == 0) Future.successful(false)
      else attachments.applyEdits[DataStoreJobAttachmentDescription](deletes = Seq(attachmentId)).map(_ => true)
    }
  }

  // ------------------------------------------------------------------------------------------------
  // Location
  // ------------------------------------------------------------------------------------------------

  /**
   * Sets the job's location (a point, line or polygon, as Esri JSON), kept as a polygon in the
   * locations layer, and marks the job as having one. No geometry removes the location.
   */
  def setJobLocation(jobId: String, geometryType: GeometryType, geometry: Option[String], ctx: RequestContext): Future[Boolean] = {
    implicit val c: RequestContext = ctx
    val where = jobWhere(jobId)
    val locations = layer(Layers.locations)
    for {
      jobOid <- layer(Tables.jobs).getOidForFeature(where).map(_.getOrElse(throw new JobNotFoundException(s"Job $jobId was not found")))
      locationOid <- locations.getOidForFeature(where)
      jobUpdate = (has: Int) => ApplyEditLayer(Tables.jobs, updates = Seq(feature(Json.obj(Fields.objectId -> jobOid, JobFields.hasLocation -> has))))
      ok <- geometry.map(_.trim).filter(_.nonEmpty) match {
        case Some(g) =>
          if (!geomUtils.validateJsonGeometry(g, geometryType)) throw new InvalidArgumentException(s"The job location is not a valid $geometryType")
          val polygon = JobGeometry.JobGeometryLocationIndexable.json(geomUtils.convertJobGeometryToPolygon(JobGeometry(jobId, Json.parse(g)), geometryType))
          val locationEdit = locationOid match {
            case Some(oid) => ApplyEditLayer(Layers.locations, updates = Seq(polygon + (Attributes -> (attributes(polygon) + (Fields.objectId -> JsNumber(oid))))))
            case None => ApplyEditLayer(Layers.locations, adds = Seq(polygon))
          }
          client.applyEdits(ctx, Seq(locationEdit, jobUpdate(1)))
        case None =>
          client.applyEdits(ctx, locationOid.map(oid => ApplyEditLayer(Layers.locations, deletes = Seq(oid))).toSeq :+ jobUpdate(0))
      }
    } yield ok
  }

  /** The job's location, as the polygon that the locations layer keeps */
  def getJobLocation(jobId: String)(implicit ctx: RequestContext): Future[DataStoreLocation] =
    layer(Layers.locations).queryGeometries[DataStoreLocation](jobWhere(jobId)).map(_.headOption
      .map(l => l.copy(geometryType = l.geometryType.orElse(Some(GeometryType.Polygon))))
      .getOrElse(throw new JobLocationException(s"Job $jobId has no location")))

  def hasJobLocation(jobId: String, ctx: RequestContext)(implicit d: DummyImplicit): Future[Boolean] =
    layer(Tables.jobs)(ctx).queryFeaturesRaw(jobWhere(jobId), QueryOptions(Seq(JobFields.hasLocation))).map(_.headOption
      .map(h => (attributes(h) \ JobFields.hasLocation).asOpt[Int].exists(_ != 0))
      .getOrElse(throw new JobNotFoundException(s"Job $jobId was not found")))

  def hasJobLocation(jobId: String)(implicit ctx: RequestContext): Future[Boolean] = hasJobLocation(jobId, ctx)

  // ------------------------------------------------------------------------------------------------
  // Extended and related properties
  // ------------------------------------------------------------------------------------------------

  /** The job's data in one of its property tables: its row of a 1:1 table, or its rows of a 1:M table */
  private def getTableProperties(jobId: String, tableDef: DataStoreExtendedPropertyTableDefinition,
                                 tableDefs: Seq[DataStoreExtendedPropertyTableDefinition])
                                (implicit ctx: RequestContext): Future[(Option[JobExtendedPropertyTable], Option[JobRelatedPropertyTable])] =
    layer(extTable(tableDef.tableId)).queryFeaturesRawWithFieldTypes(jobWhere(jobId), allRows).map { case (fields, hits) =>
      val types = fieldTypes(fields)
      val rows = hits.map(h => attributes(h) - Fields.objectId - Fields.globalId - Fields.jobId)
      if (DataStoreExtendedPropertyTableDefinition.isOneToMany(tableDef.relationshipType))
        (None, Some(extPropertiesUtils.getJobRelatedPropertyTable(tableDef.tableId, types, rows.map(_.fields), tableDefs)))
      else
        (Some(extPropertiesUtils.getJobExtendedPropertyTable(tableDef.tableId, types, rows.headOption.map(_.value.toMap).getOrElse(Map.empty), tableDefs)), None)
    }

  private def getJobPropertyTables(job: DataStoreJob)(implicit ctx: RequestContext): Future[(Option[Seq[JobExtendedPropertyTable]], Option[Seq[JobRelatedPropertyTable]])] =
    getJobTemplate(job.jobTemplateId, ctx).map(_.extendedPropertyTableDefinitions.getOrElse(Nil))
      .recover { case _: MissingConfigItemException => Nil }
      .flatMap { tableDefs =>
        if (tableDefs.isEmpty) Future.successful((None, None))
        else Future.sequence(tableDefs.map(getTableProperties(job.jobId, _, tableDefs))).map(t => (Some(t.flatMap(_._1)), Some(t.flatMap(_._2))))
      }

  def getJobPropertiesForTable(jobId: String, tableDef: DataStoreExtendedPropertyTableDefinition,
                               ctx: RequestContext): Future[(Option[JobExtendedPropertyTable], Option[JobRelatedPropertyTable])] =
    getTableProperties(jobId, tableDef, Seq(tableDef))(ctx)

  /** Writes the job's row of each 1:1 property table (keyed by table id), adding the row if it has none */
  def updateExtendedPropertiesApplyEdits(jobId: String, edits: ExtPropMap)(implicit ctx: RequestContext): Future[Boolean] =
    Future.sequence(edits.toSeq.map { case (tableId, fields) =>
      layer(extTable(tableId)).getOidForFeature(jobWhere(jobId)).map { oid =>
        val values = extPropertiesUtils.createJson(fields)
        oid match {
          case Some(o) => ApplyEditLayer(extTable(tableId), updates = Seq(feature(values + (Fields.objectId -> JsNumber(o)))))
          case None => ApplyEditLayer(extTable(tableId), adds = Seq(feature(values + (Fields.jobId -> JsString(jobId)))))
        }
      }
    }).flatMap(layerEdits => if (layerEdits.isEmpty) Future.successful(true) else client.applyEdits(ctx, layerEdits))

  def updateExtendedPropertiesApplyEdits(jobId: String, edits: ExtPropMap, ctx: RequestContext)(implicit d: DummyImplicit): Future[Boolean] =
    updateExtendedPropertiesApplyEdits(jobId, edits)(ctx)

  /** Object ids of the job's rows of a table whose field has one of the values, by value */
  private def rowOids(jobId: String, tableId: String, field: String, values: Seq[String])(implicit ctx: RequestContext): Future[Map[String, Long]] =
    if (values.isEmpty) Future.successful(Map.empty)
    else layer(extTable(tableId)).queryFeaturesRaw(and(jobWhere(jobId), getWhere(field, values)), allRows.copy(outFields = Seq(Fields.objectId, field)))
      .map(_.map(attributes).flatMap(a => for {
        value <- fieldValue(a, field).asOpt[String]
        oid <- fieldValue(a, Fields.objectId).asOpt[Long]
      } yield value -> oid).toMap)

  /**
   * Adds, updates and deletes rows of the job's 1:M property tables (all keyed by table id) in one
   * edit.
   *
   * @return whether every edit was made, and the ids of the tables that were edited
   */
  def updateRelatedProperties(jobId: String, adds: RelPropAddMap, updates: RelPropUpdateMap, deletes: RelPropDeleteMap)
                             (implicit ctx: RequestContext): Future[(Boolean, Seq[String])] = {
    val addRows = adds.map { case (tableId, rows) => tableId -> rows.map(r => feature(extPropertiesUtils.createJson(r) + (Fields.jobId -> JsString(jobId)))) }
    for {
      updateRows <- Future.sequence(updates.toSeq.map { case (tableId, rows) =>
        rowOids(jobId, tableId, Fields.workflowGuid, rows.map(_._1)).map(oids => tableId -> (rows.size, rows.flatMap { case (id, fields) =>
          oids.get(id).map(oid => feature(extPropertiesUtils.createJson(fields) + (Fields.objectId -> JsNumber(oid))))
        }))
      }).map(_.toMap)
      deleteOids <- Future.sequence(deletes.toSeq.map { case (tableId, (field, ids)) =>
        rowOids(jobId, tableId, field, ids).map(oids => tableId -> (ids.size, oids.values.toSeq))
      }).map(_.toMap)
      allFound = updateRows.values.forall(u => u._1 == u._2.size) && deleteOids.values.forall(d => d._1 == d._2.size)
      layerEdits = (adds.keys ++ updates.keys ++ deletes.keys).toSeq.distinct.map(tableId => ApplyEditLayer(extTable(tableId),
        addRows.getOrElse(tableId, Nil), updateRows.get(tableId).map(_._2).getOrElse(Nil), deleteOids.get(tableId).map(_._2).getOrElse(Nil)))
        .filter(e => e.adds.nonEmpty || e.updates.nonEmpty || e.deletes.nonEmpty)
      applied <- if (layerEdits.isEmpty) Future.successful(true) else client.applyEdits(ctx, layerEdits)
    } yield (applied && allFound, layerEdits.map(_.layerName.stripPrefix(Fields.tableExt)))
  }

  def updateRelatedProperties(jobId: String, adds: RelPropAddMap, updates: RelPropUpdateMap, deletes: RelPropDeleteMap,
                              ctx: RequestContext)(implicit d: DummyImplicit): Future[(Boolean, Seq[String])] = updateRelatedProperties(jobId, adds, updates, deletes)(ctx)

  // ------------------------------------------------------------------------------------------------
  // Diagrams
  // ------------------------------------------------------------------------------------------------

  def getJobDiagram(diagramId: String, diagramVersion: Int)(implicit ctx: RequestContext): Future[JobDiagram] =
    getDiagramInt[JobDiagram](diagramId, diagramVersion, ctx)

  def getJobDiagram(diagramId: String, diagramVersion: Int, ctx: RequestContext)(implicit d: DummyImplicit): Future[JobDiagram] = getJobDiagram(diagramId, diagramVersion)(ctx)
}

object JobsDB {

  /** Stored names of the job, hold and progress fields that JobsDB queries by */
  object JobFields {
    val diagram = "diagram"
    val closed = "closed"
    val endDate = "end_date"
    val hasLocation = "has_location"
    val stepId = "step_id"
    val releasedBy = "released_by"
    val releasedDate = "released_date"
    val dependentJobId = "dependent_job_id"
    val dependentStepId = "dependent_step_id"
  }
}
