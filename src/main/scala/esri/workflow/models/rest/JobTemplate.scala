/*
 * Models a job template as exchanged in REST JSON and converts it into the DataStoreJobTemplate
 * used for storage. The companion supplies a JSON format built by Jsonx, fed by the ZonedDateTime
 * reader and writer from DateHelpers. asDataStoreJobTemplate copies each field through named
 * parameters that default to the template's own values, so callers override only what differs. It
 * also needs a concrete id, a numeric priority rank and an id generator. Along the way, extended
 * property tables are assigned ids and activities are flattened to a JSON string.
 */
package esri.workflow.models.rest

import java.time.ZonedDateTime
import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import esri.workflow.models.da.DataStoreJobTemplate
import esri.workflow.utils.DateHelpers
import play.api.libs.json.Json

object JobTemplate {

  /**
   * Implicit ZonedDateTime writer and reader picked up by the format macro below; object vals
   * initialise top to bottom, so these must stay above format.
   */
  implicit val t = DateHelpers.dateWriter
  implicit val s = DateHelpers.dateReader
  /**
   * Jsonx builds the format because the case class has 23 fields, more than Play's Json.format
   * macro accepts.
   */
  implicit val format = Jsonx.formatCaseClass[JobTemplate]

}

case class JobTemplate(
                        jobTemplateId: Option[String],
                        jobTemplateName: String,
                        category: Option[String],
                        defaultJobDuration: Option[Int],
                        defaultAssignedTo: Option[String],
                        defaultDueDate: Option[ZonedDateTime],
                        defaultStartDate: Option[ZonedDateTime],
                        jobStartDateType: Option[JobStartDateType],
                        diagramId: String,
                        diagramName: String,
                        diagramThumbnail: Option[String],
                        defaultPriorityName: String,
                        defaultAssignedType: Option[AssignedType],
                        description: Option[String],
                        defaultDescription: Option[String],
                        state: JobTemplateState,
                        defaultJobName: Option[String],
                        defaultFinalStatus: Option[String],
                        defaultStatus: Option[String],
                        activities: Option[Seq[Activity]],
                        extendedPropertyTableDefinitions: Option[Seq[ExtendedPropertyTableDefinition]],
                        lastUpdatedBy: Option[String],
                        lastUpdatedDate: Option[ZonedDateTime])
{

  /**
   * jobTemplateId and defaultPriorityRank have no defaults, so the caller supplies the stored id
   * and the rank that stands in for defaultPriorityName. getUniqueId is called once per table that
   * neither updates nor associates, and tableIdMap maps existing table names to their ids.
   */
  def asDataStoreJobTemplate(jobTemplateId:String,
                             jobTemplateName: String = jobTemplateName,
                             category: Option[String] = category,
                             defaultJobDuration: Option[Int] = defaultJobDuration,
                             defaultAssignedTo: Option[String] = defaultAssignedTo,
                             defaultDueDate: Option[ZonedDateTime] = defaultDueDate,
                             defaultStartDate: Option[ZonedDateTime] = defaultStartDate,
                             jobStartDateType: Option[JobStartDateType] = jobStartDateType,
                             diagramId: String = diagramId,
                             diagramName: String = diagramName,
                             diagramThumbnail: Option[String] = diagramThumbnail,
                             defaultPriorityRank: Int,
                             defaultAssignedType: Option[AssignedType] = defaultAssignedType,
                             description: Option[String] = description,
                             defaultDescription: Option[String] = defaultDescription,
                             state: JobTemplateState = state,
                             defaultJobName: Option[String] = defaultJobName,
                             defaultFinalStatus: Option[String] = defaultFinalStatus,
                             defaultStatus: Option[String] = defaultStatus,
                             activities: Option[Seq[Activity]] = activities,
                             extendedPropertyTableDefinitions: Option[Seq[ExtendedPropertyTableDefinition]] = extendedPropertyTableDefinitions,
                             lastUpdatedBy: Option[String] = lastUpdatedBy,
                             lastUpdatedDate: Option[ZonedDateTime] = lastUpdatedDate,
                             getUniqueId: () => String,
                             tableIdMap:Map[String,String] = Map.empty[String,String]
                           ): DataStoreJobTemplate = {

    val extProps = extendedPropertyTableDefinitions match {

      case Some(x) => Some(x.map(table => {

        // Absent flags count as false, so a table with both flags None is treated as new.
        val update = table.updateExisting.getOrElse(false)
        val associate = table.associateToExisting.getOrElse(false)

        // Example: table A with updateExisting Some(true) gets the id stored under A in
        // tableIdMap, while table B with no flags gets a fresh getUniqueId() result, handled in
        // sequence order.
        val tableId:String =  if (update || associate) {
          //If the table already exists, get the id from our map which associate the names with ids
          tableIdMap.get(table.tableName).getOrElse("")
        } else {
          //If this is a new table, generate a unique id to replace whatever is in the table id field
          getUniqueId()
        }

        // The chosen id replaces whatever id the incoming definition carried.
        table.asDataStoreExtendedPropertyTableDefinition(tableId)

      }))

      // No table definitions leaves extProps as None rather than an empty sequence.
      case None => None
    }

    // Activities are stored as their JSON text rather than as a sequence; None stays None.
    val maybeActivities = activities.map(x => Json.toJson(x).toString())

    new DataStoreJobTemplate(
      jobTemplateId = jobTemplateId,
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
      defaultPriorityRank = defaultPriorityRank,
      defaultAssignedType = defaultAssignedType,
      description = description,
      defaultDescription = defaultDescription,
      state = state,
      defaultJobName = defaultJobName,
      defaultFinalStatus = defaultFinalStatus,
      defaultStatus = defaultStatus,
      activities = maybeActivities,
      extendedPropertyTableDefinitions = extProps,
      lastUpdatedBy = lastUpdatedBy,
      lastUpdatedDate = lastUpdatedDate
    )

  }

}
