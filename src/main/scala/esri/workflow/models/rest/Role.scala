/*
 * Converts REST roles, which Play's macro-derived format reads and writes as JSON, into data-store
 * roles, passing the description and privileges across unchanged.
 */
package esri.workflow.models.rest

import esri.workflow.exceptions.InvalidArgumentException
import esri.workflow.models.da.DataStoreRole
import play.api.libs.json.{Format, Json}

object Role {
  implicit val format: Format[Role] = Json.format[Role]

  def asDataStoreRole(role: Role): DataStoreRole = {
    // A missing name throws InvalidArgumentException instead of falling back to a default, so no
    // unnamed DataStoreRole is ever built.
    val roleName = role.roleName getOrElse {
      throw new InvalidArgumentException("Role must have a role name")
    }
    DataStoreRole(roleName, role.description, role.privileges)
  }
}

case class Role(roleName: Option[String],
                description: Option[String] = None,
                privileges: Seq[String] = Seq())
