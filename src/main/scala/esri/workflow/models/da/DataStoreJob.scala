/*
 * Models a job as it is stored, converts it to the REST Job, applies partial JSON updates and
 * supplies its JSON formats. applyProperties runs each editable field through an applyProp
 * overload and passes one error list through all of them. Only after every field has been checked
 * does it throw if any field failed, or return a copy if something changed. The companion reads
 * camelcase JSON but writes snakecase JSON with internal fields removed, and getFormatter builds a
 * writer that also forces a chosen set of fields. Implicit StandardHitReader and StandardIndexable
 * instances are provided for the type.
 */
package esri.workflow.models.da

import java.time.ZonedDateTime

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import esri.workflow.da.featureLayer.{StandardHitReader, StandardIndexable}
import esri.workflow.exceptions.WorkflowJsonException
import esri.workflow.models.rest._
import esri.workflow.utils.JsonHelpers.{OWritesOps, ReadsOps}
import esri.workflow.utils._
import esri.workflow.{WorkflowConstants => wfc}
import play.api.Logger
import play.api.libs.json.Reads._
import play.api.libs.json._

case class DataStoreJob(jobId: String
                        , jobName: String
                        , ownedBy: String
                        , createdBy: String
                        , notes: Option[String]
                        , description: Option[String]
                        , createdDate: ZonedDateTime
                        , startDate: Option[ZonedDateTime]
                        , startedDate: Option[ZonedDateTime]
                        , dueDate: Option[ZonedDateTime]
                        , endDate: Option[ZonedDateTime]
                        , parentJob: Option[String]
                        , percentComplete: Double
                        , priorityRank: Int
                        , diagram: String
                        , diagramVersion: Int
                        , jobStatus: String
                        , jobTemplateId: String
                        , jobTemplateName: String
                        , extendedProperties: Option[Seq[JobExtendedPropertyTable]] = None
                        , relatedProperties: Option[Seq[JobRelatedPropertyTable]] = None
                        , holds: Option[Seq[Hold]] = None
                        , activeVersions: Seq[ActiveVersion] = Seq()
                        , hasLocation: Option[Short] = None
                        , parentJobRefId: Option[String] = None
                        , closed: Short = 0
                       )
  extends DataStoreCommon {
  /**
   * Lazy, so the logger is built only when applyProperties logs an invalid job.
   */
  private lazy val logger = Logger(this.getClass)
  /**
   * True for any nonzero closed value, such as 1 or -1; asRestJob applies the same test to set the
   * REST closed flag.
   */
  val isClosed = closed != 0

  /**
   * Builds the REST Job from this record and wraps the required ids, names and createdDate in
   * Some. Any argument may override the stored value, but priority, diagramName and currentSteps
   * have no default and must be supplied, while parentJobRefId and closed always come from this
   * record.
   */
  def asRestJob(id: String = this.jobId
                , name: String = this.jobName
                , ownedBy: String = this.ownedBy
                , createdBy: String = this.createdBy
                , notes: Option[String] = this.notes
                , description: Option[String] = this.description
                , createdDate: ZonedDateTime = this.createdDate
                , startDate: Option[ZonedDateTime] = this.startDate
                , startedDate: Option[ZonedDateTime] = this.startedDate
                , dueDate: Option[ZonedDateTime] = this.dueDate
                , endDate: Option[ZonedDateTime] = this.endDate
                , parentJobId: Option[String] = this.parentJob
                , percentComplete: Double = this.percentComplete
                , priority: String
                , diagram: String = this.diagram
                , diagramVersion: Int = this.diagramVersion
                , diagramName: String
                , currentSteps: Seq[CurrentStep]
                , jobStatus: String = this.jobStatus
                , jobTemplateName: String = this.jobTemplateName
                , jobTemplateId: String = this.jobTemplateId
                , extendedProperties: Option[Seq[JobExtendedPropertyTable]] = this.extendedProperties
                , relatedProperties: Option[Seq[JobRelatedPropertyTable]] = this.relatedProperties
                , holds: Option[Seq[Hold]] = this.holds
                , activeVersions: Seq[ActiveVersion] = this.activeVersions
                , hasLocation: Option[Short] = this.hasLocation
                ): Job = new Job(
    Some(id)
    , Some(name)
    , Some(ownedBy)
    , Some(createdBy)
    , notes
    , description
    , Some(createdDate)
    , startDate
    , startedDate
    , dueDate
    , endDate
    , parentJobId
    , percentComplete
    , priority
    , diagram
    , diagramVersion
    , diagramName
    , currentSteps
    , jobStatus
    , jobTemplateId
    , jobTemplateName
    , extendedProperties
    , relatedProperties
    , holds
    , activeVersions
    , hasLocation
    , parentJobRefId
    , closed != 0
  )

  /**
    * Tries applying all properties that were passed, validating each property.
    *
    * @param props      input supplied by the end user (json) that should represent a complete or partial Job object
    * @param priorities list of valid priorities
    * @return whether any property changed, and the resulting job
    */
  def applyProperties(props: JsValue, priorities: Seq[Priority]): (Boolean, DataStoreJob) = {
    // The stored rank is turned into a priority name so the user's input is compared name to name;
    // the rank is rebuilt from the resulting name further down.
    val oldPriorityName = PriorityUtil.getNameFromRank(priorityRank, priorities)
    val emptyErrorSeq = Seq[(String, Seq[String])]()

    // Test each property
    val (nameChanged, newName, errSeqName) = applyProp(jobName, props, "jobName", emptyErrorSeq)
    // Each call takes the previous call's error list and returns it extended, so every field is
    // checked and all failures are reported together instead of stopping at the first one.
    val (startChanged, newStartDate, errSeqStartDate) = applyProp(startDate, props, "startDate", errSeqName)
    val (dueChanged, newDueDate, errSeqDueDate) = applyProp(dueDate, props, "dueDate", errSeqStartDate)
    val (priorityChanged, newPriority, errSeqPriority) = applyProp(oldPriorityName, props, "priority", errSeqDueDate)
    val (descChanged, newDescription, errSeqDescription) = applyProp(description, props, "description", errSeqPriority)
    val (ownedChanged, newOwnedBy, errSeqOwnedBy) = applyProp(ownedBy, props, "ownedBy", errSeqDescription)
    val (pctChanged, newPercentComplete, errSeqPercent) = applyProp(percentComplete, props, "percentComplete", errSeqOwnedBy)
    val (statusChanged, newJobStatus, errSeqStatus) = applyProp(jobStatus, props, "jobStatus", errSeqPercent)
    val (notesChanged, newNotes, errSeqNotes) = applyProp(notes, props, "notes", errSeqStatus)
    // Keys not handled here, such as endDate or diagram, are ignored even when they appear in
    // props.
    val (parentChanged, newParentJob, errSeqParentJob) = applyProp(parentJob, props, "parentJob", errSeqNotes)

    // One failed field rejects the whole update, so no partial changes are applied.
    if (errSeqParentJob.nonEmpty) {
      logger.debug(s"Job was invalid: $errSeqParentJob")
      throw new WorkflowJsonException("Job was invalid", errSeqParentJob)
    }

    if (nameChanged ||
      startChanged ||
      dueChanged ||
      priorityChanged ||
      descChanged ||
      ownedChanged ||
      pctChanged ||
      statusChanged ||
      notesChanged ||
      parentChanged) {
      // This branch runs when any field changed, so the rank is recomputed from the name even if
      // the priority itself was left alone.
      val updatedPriorityRank = PriorityUtil.getRankFromName(newPriority, priorities)

      (true, copy(
        jobName = newName
        , startDate = newStartDate
        , dueDate = newDueDate
        , priorityRank = updatedPriorityRank
        , description = newDescription
        , ownedBy = newOwnedBy
        , percentComplete = newPercentComplete
        , jobStatus = newJobStatus
        , notes = newNotes
        , parentJob = newParentJob
      ))
    }
    else (false, this)
  }

  /**
   * Handles non-optional fields. An absent key keeps the old value, and a present key is decoded
   * with Reads[T] and counts as changed only if it differs by !=; for example, jobName "A" sent as
   * "A" gives (false, "A", errorSeq). When decoding fails, including a JSON null for a plain
   * String, the old value is kept and only the first failing path's messages are appended under
   * the field name.
   */
  private def applyProp[T](oldVal: T, props: JsValue, field: String, errorSeq: Seq[(String, Seq[String])])
                          (implicit fjs: Reads[T]): (Boolean, T, Seq[(String, Seq[String])]) = {
    val newVal = props \ field

    newVal match {
      case _: JsDefined =>
        newVal.validate[T] match {
          case JsSuccess(x, _) => (oldVal != x, x, errorSeq)
          case e: JsError =>
            (false, oldVal, errorSeq :+ (field -> e.errors.head._2.map(_.message)))
        }
      case _: JsUndefined => (false, oldVal, errorSeq)
    }
  }

  // An explicit JSON null clears an optional property
  private def applyProp[T](oldVal: Option[T], props: JsValue, field: String, errorSeq: Seq[(String, Seq[String])])
                          (implicit fjs: Reads[T]): (Boolean, Option[T], Seq[(String, Seq[String])]) = {
    val newVal = props \ field

    newVal match {
      case JsDefined(JsNull) => (oldVal.isDefined, None, errorSeq)
      case _: JsDefined =>
        newVal.validate[T] match {
          // The comparison uses the unwrapped old value: an old Some("x") with a new "x" is
          // unchanged, and an old None with a new "x" is changed.
          case JsSuccess(newValue, _) => (!oldVal.contains(newValue), Some(newValue), errorSeq)
          case e: JsError =>
            (false, oldVal, errorSeq :+ (field -> e.errors.head._2.map(_.message)))
        }
      case _: JsUndefined => (false, oldVal, errorSeq)
    }
  }
}

object DataStoreJob {
  /**
   * In scope for the macro format below, so written dates become epoch milliseconds.
   */
  implicit lazy val dateWriter: Writes[ZonedDateTime] = Writes.ZonedDateTimeEpochMilliWrites

  /**
   * This is the base macro format; because these vals are lazy, reader and writer can refer to it
   * regardless of declaration order.
   */
  private lazy val oFormat = Jsonx.formatCaseClass[DataStoreJob]

  private lazy val writer: OWrites[DataStoreJob] = getWriter(oFormat)

  /**
   * Reading goes through camelcase naming, unlike the snakecase writer that getWriter builds.
   */
  private lazy val reader: Reads[DataStoreJob] = {
    WorkflowCustomNaming.camelcase(oFormat)
      .treatFieldAsString(wfc.Fields.activeVersions, Json.arr()) //Read the active versions from their string form
  }

  implicit lazy val format: Format[DataStoreJob] = Format(reader, writer)

  /** Validates some simple intra-field relationships that only require the DataStoreJob object
    * If invalid, Left(message) will be returned
    * If valid, Right(true) will be returned
    */
  def validate(job: DataStoreJob): Either[String, Boolean] = {
    // Fails only when both dates exist and the due date is strictly earlier, so equal instants or
    // a missing date pass; for example, start 10:00 with due 09:00 gives Left.
    if (job.dueDate.isDefined && job.startDate.isDefined && job.dueDate.get.isBefore(job.startDate.get)) {
      Left("Due date must be after start date")
    }
    else Right(true)
  }

  /**
    * Gets the interpreter to use with the given set of fields to return to the user
    *
    * @param fields fields that the written json must contain
    * @return
    */
  def getFormatter(fields: Set[String]): Format[DataStoreJob] = {
    // A new writer is built on each call, with ensureFields applied before the snakecase renaming
    // and field removals; the shared reader is reused.
    val writer = getWriter(oFormat.ensureFields(fields.toSeq))
    Format(reader, writer)
  }

  //Prepare a snake-case writer without some internal fields, with some custom formats/handling
  private def getWriter(w: OWrites[DataStoreJob]): OWrites[DataStoreJob] = {
    // Fields removed here are never written, whatever their values on the job.
    WorkflowCustomNaming.snakecase(w)
      .removeField("extended_properties")
      .removeField("related_properties")
      .removeField("attachments")
      .removeField("holds")
      .removeField(wfc.Fields.editorTrackingCreatedDate)
      .removeField(wfc.Fields.jobTemplateName)
      .treatFieldAsString(wfc.Fields.activeVersions) //Encode the active versions separately/manually
  }

  /**
   * Implicit type class instances that are found wherever a StandardHitReader or StandardIndexable
   * for DataStoreJob is required.
   */
  implicit object DataStoreJobHitReader extends StandardHitReader[DataStoreJob]

  implicit object DataStoreJobIndexable extends StandardIndexable[DataStoreJob]

}
