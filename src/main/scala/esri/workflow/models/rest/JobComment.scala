package esri.workflow.models.rest

import java.time.ZonedDateTime

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import esri.workflow.da.featureLayer.{StandardHitReader, StandardIndexable}
import esri.workflow.utils.WorkflowCustomNaming
import play.api.libs.json._

/**
 * A comment on a job. A step's output keeps only the comment id.
 *
 * @param lastModified The time the comment was last changed; set when it is read back from the store.
 */
case class JobComment(jobId: String,
                      comment: String,
                      commentId: Option[String] = None,
                      username: Option[String] = None,
                      lastModified: Option[ZonedDateTime] = None)

object JobComment {
  /**
   * Stored comments write dates as epoch millis, as stored holds do.
   */
  implicit val dateWriter: Writes[ZonedDateTime] = Writes.ZonedDateTimeEpochMilliWrites

  implicit val format: Format[JobComment] = WorkflowCustomNaming.workflowCustomFormat(Jsonx.formatCaseClassUseDefaults[JobComment])

  implicit object JobCommentIndexable extends StandardIndexable[JobComment]

  implicit object JobCommentHitReader extends StandardHitReader[JobComment]
}
