package esri.workflow.models

import java.time.ZonedDateTime

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import esri.workflow.WorkflowConstants
import esri.workflow.da.featureLayer.{StandardHitReader, StandardIndexable}
import esri.workflow.models.rest.AssignedType
import esri.workflow.utils.JsonHelpers._
import esri.workflow.utils.WorkflowCustomNaming
import play.api.libs.json._

//------------------------------------------------------------------------------
//
//  DATA: Job Progress
//
//------------------------------------------------------------------------------

/**
  * Define our JobProgressRecord record. Stores information about the progress
  * of a Job as various Steps are performed.
  *
  * @param jobId            The item id (GUID) of the workflow job.
  * @param stepId           The item id (GUID) of the workflow step.
  * @param stepAssignedTo   User or Group assigned to perform this Step. None
  *                         if this is an Automatic step.
  * @param stepAssignedType Type of assignee: User or Group, or Automatic.
  * @param createdDate      The time stamp of this progress record.
  * @param stepAction       The activity performed.
  * @param stepDetails      Supporting details about this activity (if needed).
  * @param stepOutput       The output value of the step, if any.
  */
case class JobProgressRecord(jobId:            String,
                             stepId:           String,
                             stepAssignedTo:   Option[String],
                             stepAssignedType: AssignedType,
                             createdDate:      ZonedDateTime,
                             stepAction:       StepAction,
                             stepDetails:      Option[String] = None,
                             stepOutput:       Option[String] = None)

/**
  * Companion object for the JobProgressRecord class.
  */
object JobProgressRecord {
  /**
   * Being implicit here, this makes the macro-built format below write createdDate as epoch
   * milliseconds, not as a date-time string. Only writing is overridden; reading createdDate uses
   * whatever Reads is otherwise in scope.
   */
  implicit lazy val dateWriter: Writes[ZonedDateTime] = Writes.ZonedDateTimeEpochMilliWrites

  // Missing fields that have defaults are read with their default values.
  private val recordFormat = Jsonx.formatCaseClassUseDefaults[JobProgressRecord]

  /**
   * Incoming JSON goes through the camelCase naming conversion before the macro-built reads sees
   * it.
   */
  private val camelCaseReads = WorkflowCustomNaming.camelCaseReads(recordFormat.reads)

  /**
   * removeField runs on the output after snake_case renaming, so the constant must match the key
   * as it looks after renaming. If it does not match, nothing is removed.
   */
  private val snakeCaseWrites = WorkflowCustomNaming
      .snakecaseWrites(recordFormat.writes)
      .removeField(WorkflowConstants.Fields.editorTrackingCreatedDate)

  /**
   * Reads and writes are built separately, so the field removal affects writing only; reading goes
   * through camelCaseReads unchanged.
   */
  implicit val format: Format[JobProgressRecord] = Format(camelCaseReads, snakeCaseWrites)

  /**
    * A hit reader implementation which reads JobProgressRecords from esri
    * features.
    */
  implicit object JobProgressRecordHitReader extends StandardHitReader[JobProgressRecord]

  /**
    * An implementation that indexes JobProgressRecords into esri features.
    */
  implicit object JobProgressRecordIndexable extends StandardIndexable[JobProgressRecord]
}
