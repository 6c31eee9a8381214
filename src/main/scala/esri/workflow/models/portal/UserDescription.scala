package esri.workflow.models.portal

import play.api.libs.json.{Format, Json}

/**
 * A workflow user as the user lists show it.
 *
 * @param assignable Whether the requesting user may assign work to this user.
 */
case class UserDescription(username: String,
                           fullName: String,
                           firstName: Option[String] = None,
                           lastName: Option[String] = None,
                           email: Option[String] = None,
                           thumbnail: Option[String] = None,
                           assignable: Boolean = false) {
  def isAssignable: Boolean = assignable
}

object UserDescription {
  /**
   * Missing values read as their defaults: the portal's user lists carry no assignable flag.
   */
  implicit val format: Format[UserDescription] = Json.using[Json.WithDefaultValues].format[UserDescription]
}
