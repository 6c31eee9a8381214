/*
 * Builds a single-field argument object from JSON by unwrapping a nested permission value.
 */
package esri.workflow.models.steps

import play.api.libs.json.{JsPath, Reads}

case class CreateVersionArgs(accessPermission : AccessPermission )

object CreateVersionArgs {
  /**
   * Only reading is defined: {"accessPermission":{"value":...}} needs an implicit Reads for
   * AccessPermission.
   */
  implicit val reads: Reads[CreateVersionArgs] =
    (JsPath \ "accessPermission" \ "value").read[AccessPermission]
      .map(CreateVersionArgs.apply)
}
