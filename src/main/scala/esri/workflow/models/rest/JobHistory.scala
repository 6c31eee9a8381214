/*
 * Models one entry of a job's history and builds its JSON forms. The implicit format reads through
 * the camel-case wrapper and takes the editor tracking creation date as date. It writes through
 * the snake-case wrapper with date removed and dates as epoch millis. restWrites keeps date and
 * uses the DateHelpers writer instead.
 */
package esri.workflow.models.rest

import java.time.ZonedDateTime

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import esri.workflow.da.featureLayer.{StandardHitReader, StandardIndexable}
import esri.workflow.utils.{WorkflowCustomNaming, DateHelpers}
import esri.workflow.utils.JsonHelpers._
import esri.workflow.{WorkflowConstants => WC}
import play.api.libs.json.{Format, JsValue, OFormat, OWrites, Reads, Writes}

case class JobHistory(
  date: Option[ZonedDateTime],
  jobId: String,
  stepId: Option[String],
  username: String,
  action: JobHistoryAction,
  result: Option[String],
  startDate: Option[ZonedDateTime],
  endDate: Option[ZonedDateTime],
  duration: Option[Long]
)

object JobHistory {

  // Dates are written with the DateHelpers writer here instead of epoch millis
  val restWrites: Writes[JobHistory] = {
    // Has the same name as the object-level writer, so inside this block it shadows that one for
    // the format built below.
    implicit val dateWriter = DateHelpers.dateWriter

    Jsonx.formatCaseClass[JobHistory]
  }

  /**
   * Declared before f so it is initialized when f is built.
   */
  implicit val dateWriter = Writes.ZonedDateTimeEpochMilliWrites

  private val f: OFormat[JobHistory] = Jsonx.formatCaseClass[JobHistory]
  // The editor tracking creation date is read into the date field, which is not written back
  private val r: Reads[JobHistory] = WorkflowCustomNaming.camelCaseReads((json: JsValue) => f.reads(json))
    .renameField(WC.Fields.editorTrackingCreatedDate, WC.Fields.date)
  private val w: OWrites[JobHistory] = WorkflowCustomNaming.snakecaseWrites((o: JobHistory) => f.writes(o))
    .removeField(WC.Fields.date)

  implicit val format: Format[JobHistory] = Format(r, w)

  object JobHistoryHitReader extends StandardHitReader[JobHistory]

  object JobHistoryIndexable extends StandardIndexable[JobHistory]
}
