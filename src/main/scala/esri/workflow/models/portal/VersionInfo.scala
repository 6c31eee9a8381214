/*
 * Models a version's name, guid and access, read from JSON.
 */
package esri.workflow.models.portal

import play.api.libs.json.{JsPath, Reads}
import play.api.libs.functional.syntax._

case class VersionInfo(versionName: String,
                       versionGuid: String,
                       access: String)

object VersionInfo {

  /**
   * Fails as a JsError if any field is missing or not a string.
   */
  implicit val reads: Reads[VersionInfo] = (
    (JsPath \ "versionName").read[String] and
      (JsPath \ "versionGuid").read[String] and
      (JsPath \ "access").read[String]
    ) (VersionInfo.apply _)
}
