/*
 * JSON-serializable REST models for a group and for lists of role names that are added to or
 * deleted from a group's role membership.
 */
package esri.workflow.models.rest

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.{Format, Json}

import scala.collection.Seq

case class Group(id: String, name: String, isAssignable: Boolean = false)

object Group {
  implicit val format: Format[Group] = Jsonx.formatCaseClass[Group]
}

/**
 * Roles default to empty, so an empty membership has no role names.
 */
case class GroupRoleMembership(roles: Seq[String] = Seq())

object GroupRoleMembership {
  implicit val format: Format[GroupRoleMembership] = Json.format
}

/**
 * Both sides default to empty memberships, so a change can carry only adds or only deletes.
 */
case class GroupRoleMembershipChanges(adds: GroupRoleMembership = GroupRoleMembership(),
                                     deletes: GroupRoleMembership = GroupRoleMembership())

object GroupRoleMembershipChanges {
  implicit val format: Format[GroupRoleMembershipChanges] = Jsonx.formatCaseClass
}
