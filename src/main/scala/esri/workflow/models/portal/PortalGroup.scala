/*
 * Maps portal group records and their membership lists to and from JSON through Play readers and
 * formats on each companion, with a helper that matches a group by id.
 */
package esri.workflow.models.portal

import play.api.libs.json._
import play.api.libs.functional.syntax._

case class PortalGroup(
                        id: String,
                        title: String,
                        owner: String
                      )

case class PortalGroupMembership(
                                  owner: String,
                                  admins: Seq[String],
                                  users: Seq[String]
                                )

object PortalGroup {

  /**
   * All three fields must be present strings; otherwise the read yields a JsError rather than a
   * partial group.
   */
  implicit val reads: Reads[PortalGroup] = (
    (JsPath \ "id").read[String] and
      (JsPath \ "title").read[String] and
      (JsPath \ "owner").read[String]
    )(PortalGroup.apply _)

  implicit val formats = Json.format[PortalGroup]

  implicit class PortalGroupComparisons(val group: PortalGroup) extends AnyVal {
    /**
     * Exact, case-sensitive comparison, so "Abc" does not match "abc".
     */
    def idEquals(otherId: String): Boolean = group.id equals otherId
  }

}

object PortalGroupMembership {

  /**
   * admins and users must be arrays of strings; an empty array reads as an empty Seq.
   */
  implicit val reads: Reads[PortalGroupMembership] = (
    (JsPath \ "owner").read[String] and
      (JsPath \ "admins").read[Seq[String]] and
      (JsPath \ "users").read[Seq[String]]
    )(PortalGroupMembership.apply _)

  implicit val formats = Json.format[PortalGroupMembership]

}
