package esri.workflow.models.rest

import esri.workflow.models.da.DataStoreSavedSearch
import play.api.libs.json.{Format, Json}

/**
 * A saved job search as the REST API reads and writes it.
 */
case class SavedSearch(searchId: Option[String],
                       searchName: String,
                       folderName: Option[String] = None,
                       definition: JobQuery,
                       searchType: Option[SearchType] = None,
                       colorRamp: Option[String] = None,
                       sortIndex: Option[Int] = None) {

  /**
   * The stored form keeps the definition as JSON text; DataStoreSavedSearch.asSavedSearch parses it back.
   */
  def asDataStoreSavedSearch(searchId: String): DataStoreSavedSearch =
    DataStoreSavedSearch(searchId, searchName, folderName, Json.toJson(definition).toString(), searchType, colorRamp, sortIndex)
}

object SavedSearch {
  implicit val format: Format[SavedSearch] = Json.format[SavedSearch]
}
