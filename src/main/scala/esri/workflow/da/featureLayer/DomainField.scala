/*
 * Models a field definition that may carry an ExtendedPropertyDomain, and exposes only JSON
 * decoding for it.
 */
package esri.workflow.da.featureLayer

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import esri.workflow.models.rest.ExtendedPropertyDomain
import play.api.libs.json._

object DomainField {
  /**
   * Jsonx builds a full Format, but typing it as Reads offers only decoding implicitly.
   */
  implicit val reads: Reads[DomainField] = Jsonx.formatCaseClass[DomainField]
}

case class DomainField(
                  name: String,
                  `type`: String,
                  alias: String,
                  editable: Boolean = true,
                  nullable: Boolean = true,
                  length: Option[Int] = None,
                  domain: Option[ExtendedPropertyDomain] = None
                )
