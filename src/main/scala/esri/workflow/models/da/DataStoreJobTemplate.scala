package esri.workflow.models.da

import java.time.ZonedDateTime

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import esri.workflow.da.featureLayer.{StandardHitReader, StandardIndexable}
import esri.workflow.models.rest._
import esri.workflow.utils.JsonHelpers._
import esri.workflow.utils.{WorkflowCustomNaming, ZonedDateTimeFactory, ZonedDateTimeFactoryImpl}
import play.api.libs.json._

/**
 * Stored job template. It differs from the REST JobTemplate in keeping the priority as a rank,
 * the activities as JSON text and the property tables in their stored form. The property tables
 * are kept in their own tables, so the writer leaves them out.
 */
case class DataStoreJobTemplate(jobTemplateId: String,
                                jobTemplateName: String,
                                category: Option[String] = None,
                                defaultJobDuration: Option[Int] = None,
                                defaultAssignedTo: Option[String] = None,
                                defaultDueDate: Option[ZonedDateTime] = None,
                                defaultStartDate: Option[ZonedDateTime] = None,
                                jobStartDateType: Option[JobStartDateType] = None,
                                diagramId: String,
                                diagramName: String,
                                diagramThumbnail: Option[String] = None,
                                defaultPriorityRank: Int,
                                defaultAssignedType: Option[AssignedType] = None,
                                description: Option[String] = None,
                                defaultDescription: Option[String] = None,
                                state: JobTemplateState,
                                defaultJobName: Option[String] = None,
                                defaultFinalStatus: Option[String] = None,
                                defaultStatus: Option[String] = None,
                                activities: Option[String] = None,
                                extendedPropertyTableDefinitions: Option[Seq[DataStoreExtendedPropertyTableDefinition]] = None,
                                lastUpdatedBy: Option[String] = None,
                                lastUpdatedDate: Option[ZonedDateTime] = None) {

  /**
   * A new job from this template, before JobCreator gives it its id, name, owner, creator and
   * diagram version (those are left empty here). The start date is the creation time unless the
   * template's start date type is SpecificDate; the due date is the template's default due date,
   * or else the start date plus defaultJobDuration days.
   */
  def spawnJob(implicit dateTimeFactory: ZonedDateTimeFactory = new ZonedDateTimeFactoryImpl): DataStoreJob = {
    val now = dateTimeFactory.now()
    val startDate = jobStartDateType match {
      case Some(JobStartDateType.SpecificDate) => defaultStartDate
      case _ => Some(now)
    }
    val dueDate = defaultDueDate.orElse(defaultJobDuration.map(days => startDate.getOrElse(now).plusDays(days.toLong)))

    DataStoreJob(jobId = "",
      jobName = "",
      ownedBy = "",
      createdBy = "",
      notes = None,
      description = defaultDescription,
      createdDate = now,
      startDate = startDate,
      startedDate = None,
      dueDate = dueDate,
      endDate = None,
      parentJob = None,
      percentComplete = 0,
      priorityRank = defaultPriorityRank,
      diagram = diagramId,
      diagramVersion = 0,
      jobStatus = defaultStatus.getOrElse(""),
      jobTemplateId = jobTemplateId,
      jobTemplateName = jobTemplateName)
  }

  /**
   * The REST form, with the priority given by name.
   */
  def asJobTemplate(defaultPriorityName: String): JobTemplate = JobTemplate(
    jobTemplateId = Some(jobTemplateId),
    jobTemplateName = jobTemplateName,
    category = category,
    defaultJobDuration = defaultJobDuration,
    defaultAssignedTo = defaultAssignedTo,
    defaultDueDate = defaultDueDate,
    defaultStartDate = defaultStartDate,
    jobStartDateType = jobStartDateType,
    diagramId = diagramId,
    diagramName = diagramName,
    diagramThumbnail = diagramThumbnail,
    defaultPriorityName = defaultPriorityName,
    defaultAssignedType = defaultAssignedType,
    description = description,
    defaultDescription = defaultDescription,
    state = state,
    defaultJobName = defaultJobName,
    defaultFinalStatus = defaultFinalStatus,
    defaultStatus = defaultStatus,
    // The activities are kept as the JSON text that JobTemplate.asDataStoreJobTemplate wrote
    activities = activities.map(a => Json.parse(a).validate[Seq[Activity]].handleJsError),
    extendedPropertyTableDefinitions = extendedPropertyTableDefinitions.map(_.map(_.asExtendedPropertyTableDefinition())),
    lastUpdatedBy = lastUpdatedBy,
    lastUpdatedDate = lastUpdatedDate)
}

object DataStoreJobTemplate {
  /**
   * Dates are written as epoch milliseconds.
   */
  implicit lazy val dateWriter: Writes[ZonedDateTime] = Writes.ZonedDateTimeEpochMilliWrites

  // 23 fields, over the 22-field tuple limit, so the format is built with Jsonx.
  private lazy val oFormat = Jsonx.formatCaseClass[DataStoreJobTemplate]

  implicit lazy val format: Format[DataStoreJobTemplate] =
    WorkflowCustomNaming.workflowCustomFormat(OFormat(oFormat, oFormat.removeField("extendedPropertyTableDefinitions")))

  implicit object DataStoreJobTemplateHitReader extends StandardHitReader[DataStoreJobTemplate]

  implicit object DataStoreJobTemplateIndexable extends StandardIndexable[DataStoreJobTemplate]
}
