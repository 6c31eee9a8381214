package esri.workflow.models.rest

import java.time.ZonedDateTime

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import esri.workflow.utils.DateHelpers
import play.api.libs.json.{Format, Reads, Writes}

/**
 * A job as the REST API shows it; DataStoreJob.asRestJob builds it from the stored record.
 *
 * @param priority     The priority name (the stored record keeps its rank).
 * @param diagram      The diagram id.
 * @param currentSteps The job's current steps.
 * @param closed       Whether the job is closed.
 */
case class Job(jobId: Option[String],
               jobName: Option[String],
               ownedBy: Option[String],
               createdBy: Option[String],
               notes: Option[String],
               description: Option[String],
               createdDate: Option[ZonedDateTime],
               startDate: Option[ZonedDateTime],
               startedDate: Option[ZonedDateTime],
               dueDate: Option[ZonedDateTime],
               endDate: Option[ZonedDateTime],
               parentJobId: Option[String],
               percentComplete: Double,
               priority: String,
               diagram: String,
               diagramVersion: Int,
               diagramName: String,
               currentSteps: Seq[CurrentStep],
               jobStatus: String,
               jobTemplateId: String,
               jobTemplateName: String,
               extendedProperties: Option[Seq[JobExtendedPropertyTable]],
               relatedProperties: Option[Seq[JobRelatedPropertyTable]],
               holds: Option[Seq[Hold]],
               activeVersions: Seq[ActiveVersion],
               hasLocation: Option[Short],
               parentJobRefId: Option[String],
               closed: Boolean)

object Job {
  implicit val t: Writes[ZonedDateTime] = DateHelpers.dateWriter
  implicit val s: Reads[ZonedDateTime] = DateHelpers.dateReader

  /** Holds in a job are written as Hold.restWrites writes them */
  private implicit val holdFormat: Format[Hold] = Format(Hold.format, Hold.restWrites)

  /**
   * 28 fields, over the 22-field tuple limit, so the format is built with Jsonx.
   */
  implicit lazy val format: Format[Job] = Jsonx.formatCaseClass[Job]

  /**
   * A job's due date may not be before its start date, the same rule as DataStoreJob.validate.
   *
   * @return Either a message (left) or true (right) if validation is successful
   */
  def validate(job: Job): Either[String, Boolean] = {
    if (job.dueDate.isDefined && job.startDate.isDefined && job.dueDate.get.isBefore(job.startDate.get)) {
      Left("Due date must be after start date")
    }
    else Right(true)
  }
}
