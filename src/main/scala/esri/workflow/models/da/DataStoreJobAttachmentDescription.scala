/*
 * Holds a job attachment record as stored in the data store, with a JSON format, feature-layer hit
 * reader and indexable, and conversion to the REST-facing JobAttachmentDescription. The REST view
 * drops the job id and blob id and passes the attachment id through
 * WMXStringUtils.stripCurlyBraces. getFilename applies the alias to a download name while keeping
 * the file's own extension.
 */
package esri.workflow.models.da

import java.time.ZonedDateTime

import ai.x.play.json.Encoders._
import ai.x.play.json.Jsonx
import com.google.common.io.Files
import esri.workflow.da.featureLayer.{StandardHitReader, StandardIndexable}
import esri.workflow.models.rest.JobAttachmentDescription
import esri.workflow.utils.JsonHelpers._
import esri.workflow.utils.{WorkflowCustomNaming, WMXStringUtils}
import org.apache.commons.lang3.StringUtils
import play.api.libs.json._

case class DataStoreJobAttachmentDescription(jobId: String,
                                             attachmentId: String,
                                             attachmentBlobId: Option[String] = None,
                                             alias: Option[String],
                                             folder: Option[String],
                                             attachmentUri: Option[String],
                                             lastModifiedBy: Option[String],
                                             lastModified: Option[ZonedDateTime]) {

  /**
   * Every parameter defaults to the matching field, so callers override only what differs; only
   * the id, alias, folder, URI and modification fields reach the result.
   */
  def asJobAttachmentDescription(jobId: String = jobId,
                                 attachmentId: String = attachmentId,
                                 attachmentBlobId: Option[String] = attachmentBlobId,
                                 alias: Option[String] = alias,
                                 folder: Option[String] = folder,
                                 attachmentUri: Option[String] = attachmentUri,
                                 lastModifiedBy: Option[String] = lastModifiedBy,
                                 lastModified: Option[ZonedDateTime] = lastModified) = JobAttachmentDescription(
    WMXStringUtils.stripCurlyBraces(attachmentId), alias, folder, attachmentUri, lastModifiedBy, lastModified)

  /**
   * Example: alias Some("report") with name "scan.pdf" gives "report.pdf"; with "README" (no
   * extension) gives "report"; with alias None, name is returned unchanged.
   */
  def getFilename(name: String): String = alias.map { a =>
    val ext = Files.getFileExtension(name)
    // Guava returns an empty extension when the name has no dot, so this avoids a trailing ".".
    if (!StringUtils.isBlank(ext)) {
      s"$a.$ext"
    } else a
  }.getOrElse(name)
}

object DataStoreJobAttachmentDescription {

  object JobAttachmentDescriptionHitReader extends StandardHitReader[DataStoreJobAttachmentDescription]

  object JobAttachmentDescriptionIndexable extends StandardIndexable[DataStoreJobAttachmentDescription]

  // Reads camelcase JSON with "globalid" as the attachment id; writes snake_case with epoch-millis dates,
  // without the blob id and with the attachment id as "globalid".
  implicit val format: Format[DataStoreJobAttachmentDescription] = {
    // Scoped implicit picked up by Json.writes below for lastModified.
    implicit val epochWrites: Writes[ZonedDateTime] = Writes.ZonedDateTimeEpochMilliWrites
    // Using case-class defaults lets input omit attachmentBlobId, which then reads as None.
    val reads = WorkflowCustomNaming.camelcase(Jsonx.formatCaseClassUseDefaults[DataStoreJobAttachmentDescription])
      .renameField("globalid", "attachmentId")
    val writes = WorkflowCustomNaming.snakecase(Json.writes[DataStoreJobAttachmentDescription])
      .removeField("attachment_blob_id")
      .renameField("attachment_id", "globalid")
      .treatEmptyAsNull("folder")
    // Joins the separately built reads and writes into one object format.
    OFormat(reads, writes)
  }
}
