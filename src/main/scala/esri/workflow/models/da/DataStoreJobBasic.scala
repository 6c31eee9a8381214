/*
 * Holds the same stored job fields as DataStoreJob without extended or related properties, holds,
 * active versions or parentJobRefId, and has no update or REST conversion logic. Its JSON format
 * reads through camelcase naming but writes with the plain macro format.
 */
package esri.workflow.models.da

import java.time.ZonedDateTime

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import esri.workflow.da.featureLayer.StandardHitReader
import esri.workflow.utils.DateHelpers.dateReader
import esri.workflow.utils.WorkflowCustomNaming
import play.api.libs.json.Format

case class DataStoreJobBasic(jobId: String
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
                             , hasLocation: Option[Short] = None
                             , closed: Short = 0
                            ) extends DataStoreCommon

object DataStoreJobBasic {
  private val jsonFormat = Jsonx.formatCaseClass[DataStoreJobBasic]

  /**
   * The reader goes through WorkflowCustomNaming.camelcase while the writer uses jsonFormat
   * unchanged, so written keys follow the macro format rather than the camelcase mapping.
   */
  implicit val format: Format[DataStoreJobBasic] =
    Format(
      WorkflowCustomNaming.camelcase(jsonFormat)
      , jsonFormat
    )

  /**
   * An implicit instance, found wherever a StandardHitReader for DataStoreJobBasic is required.
   */
  implicit object DataStoreJobBasicHitReader extends StandardHitReader[DataStoreJobBasic]

}
