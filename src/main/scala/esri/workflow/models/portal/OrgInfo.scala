package esri.workflow.models.portal

import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Reads, _}

/**
 * Main class to represent properties of a Sharing API organization
 *
 * @param orgId The organization ID or name (if no ID configured). This is used in REST API URLs
 * @param user The logged-in user
 * @param portalUrl The configured portalUrl
 * @param token The token to use for Portal API access
 * @param originalToken Populated with the server token if OAUTH is configured and token (above) is an OAUTH app token
 */
case class OrgInfo(orgId: String,
                   user: User,
                   portalUrl: String = "",
                   token: String = "",
                   originalToken: Option[String] = None  // Used by OAuth mechanism
                  )

/**
 * Reads implicit to map from Org API JSON response to an OrgInfo instance
 */
object OrgInfo {
  /**
   * Only "id" and "user" come from the JSON, and a missing one fails the read. portalUrl and token
   * are always empty strings and originalToken is None until set elsewhere.
   */
  implicit val formats: Reads[OrgInfo] =
    ((JsPath \ "id").read[String] and
      (JsPath \ "user").read[User] and
      Reads.pure("") and
      Reads.pure("") and
      Reads.pure(None))(OrgInfo.apply _)
}
