/*
 * Defines the user record carried as JSON, with a Play JSON format built from its fields for
 * reading and writing.
 */
package esri.workflow.models.rest

import play.api.libs.json._

case class User(username: String,
                fullName: String,
                firstName: Option[String],
                lastName: Option[String],
                email: Option[String],
                groups: Seq[String],
                groupsOwned: Option[Seq[String]],
                roles: Option[Seq[String]],
                privileges: Option[Seq[String]],
                thumbnail: Option[String])

object User {
  /**
   * Option fields may be absent: reading turns missing keys into None, and writing leaves out None
   * values.
   */
  implicit val formats = Json.format[User]
}
