/*
 * Holds a saved search as stored, with its query kept as JSON text, and converts it to the REST
 * SavedSearch; the companion supplies its JSON format and indexing instances.
 */
package esri.workflow.models.da

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import esri.workflow.da.featureLayer.{StandardHitReader, StandardIndexable}
import esri.workflow.models.rest.{JobQuery, SavedSearch, SearchType}
import esri.workflow.utils.JsonHelpers._
import play.api.libs.json._
import esri.workflow.utils.WorkflowCustomNaming.workflowCustomFormat

case class DataStoreSavedSearch(searchId: String, searchName: String, folderName: Option[String] = None, definition: String, searchType: Option[SearchType] = None,
                                colorRamp: Option[String] = None, sortIndex: Option[Int] = None) {

  /**
   * Every parameter defaults to this record's field, so callers override only what differs.
   */
  def asSavedSearch(searchId: String = searchId, searchName: String = searchName, folderName: Option[String] = folderName,
                    definition: String = definition, searchType: Option[SearchType] = searchType, colorRamp: Option[String] = colorRamp,
                    sortIndex: Option[Int] = sortIndex) =
    // Text that isn't valid JSON makes Json.parse throw; a failed JobQuery validation goes to
    // handleJsError.
    SavedSearch(Some(searchId), searchName, folderName, Json.parse(definition).validate[JobQuery].handleJsError, searchType, colorRamp, sortIndex)

}

object DataStoreSavedSearch {
  /**
   * Jsonx derives the format from the case class fields; workflowCustomFormat wraps it.
   */
  implicit val format = workflowCustomFormat(Jsonx.formatCaseClass[DataStoreSavedSearch])
  
  implicit object SavedSearchIndexable extends StandardIndexable[DataStoreSavedSearch]
  implicit object SavedSearchReader extends StandardHitReader[DataStoreSavedSearch]
}
