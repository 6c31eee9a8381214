package esri.workflow.models.rest

import play.api.libs.json.{Format, Json}

/**
 * A version made for a job on a data source.
 *
 * @param name        The version name as the server gives it.
 * @param url         The data source's service URL.
 * @param privateUrl  The service URL used for server calls when present.
 * @param layerItemId The portal item id of the data source.
 * @param versionId   The version GUID without curly braces.
 */
case class ActiveVersion(name: String,
                         url: String,
                         privateUrl: Option[String],
                         layerItemId: String,
                         versionId: String)

object ActiveVersion {
  implicit val format: Format[ActiveVersion] = Json.format[ActiveVersion]
}
