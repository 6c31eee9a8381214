/*
 * Describes an extended property's domain as a domain type plus optional coded values or range
 * strings, read from and written to JSON.
 */
package esri.workflow.models.rest

import play.api.libs.json._
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder

case class ExtendedPropertyDomain(
  `type`: DomainType,
  codedValues: Option[Seq[CodedValue]],
  range: Option[Seq[String]]
)

object ExtendedPropertyDomain {
  /**
   * Jsonx derives the format from field names, so the backticked field maps to the JSON key
   * "type".
   */
  implicit val format: Format[ExtendedPropertyDomain] = Jsonx.formatCaseClass[ExtendedPropertyDomain]
}
