/*
 * Turns portal user JSON into a User, filling defaults for absent fields, and ranks user levels by
 * their order in an enumeration. The level reader prefixes the bare number with "Level" before
 * looking up the entry, and atLeast compares positions. An implicit class adds case-insensitive
 * username matching.
 */
package esri.workflow.models.portal

import enumeratum.{Enum, EnumEntry}
import play.api.libs.functional.syntax._
import play.api.libs.json._

import scala.collection.immutable

object UserLevel extends Enum[UserLevel] {
  /**
   * This order sets the ranking atLeast uses: Level1 below Level11 below Level2.
   */
  val values: immutable.IndexedSeq[UserLevel] = immutable.IndexedSeq(Level1, Level11, Level2)

  case object Level1 extends UserLevel
  case object Level11 extends UserLevel
  case object Level2 extends UserLevel

  // The JSON holds only the level number; prefix it to get the entry name
  implicit val reads: Reads[UserLevel] = JsPath.read[String].map(l => JsString(s"Level$l"))
    .andThen(enumeratum.EnumFormats.reads(UserLevel))
}
sealed trait UserLevel extends EnumEntry {
  /**
   * Compares positions in values, e.g. Level11.atLeast(Level1) gives 1 >= 0, true, while
   * Level1.atLeast(Level2) gives 0 >= 2, false.
   */
  def atLeast(minLicense: UserLevel): Boolean = {
    val thisIdx = UserLevel.values.indexOf(this)
    val minIdx = UserLevel.values.indexOf(minLicense)

    (thisIdx >= minIdx)
  }
}
case class User(username: String, fullName: String, firstName: Option[String] = None, lastName: Option[String] = None,
                email: Option[String] = None, groups: Option[Seq[PortalGroup]] = None,
                privileges: Seq[String] = Seq(), userLicenseTypeExtensions: Seq[String] = Seq(),
                userLevel: UserLevel = UserLevel.Level1, thumbnail: Option[String] = None)
object User {
  /**
   * Absent or unreadable privileges and license extensions become empty sequences, and an absent
   * or unreadable level becomes Level1.
   */
  implicit val reads: Reads[User] = (
    (JsPath \ "username").read[String] and
    (JsPath \ "fullName").read[String] and
    (JsPath \ "firstName").readNullable[String] and
    (JsPath \ "lastName").readNullable[String] and
    (JsPath \ "email").readNullable[String] and
    (JsPath \ "groups").readNullable[Seq[PortalGroup]] and
    (JsPath \ "privileges").read[Seq[String]].orElse(Reads.pure(Seq())) and
    (JsPath \ "userLicenseTypeExtensions").read[Seq[String]].orElse(Reads.pure(Seq())) and
    (JsPath \ "level").read[UserLevel].orElse(Reads.pure(UserLevel.Level1)) and
    (JsPath \ "thumbnail").readNullable[String]
  )(User.apply _)

  final implicit class UserComparisons(val user: User) extends AnyVal {
    /**
     * Case is ignored, so "Admin" matches "admin".
     */
    def usernameEquals(otherUsername: String): Boolean = user.username.equalsIgnoreCase(otherUsername)
  }
}
