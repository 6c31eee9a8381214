/*
 * Models a field definition without a domain and offers JSON decoding only.
 */
package esri.workflow.da.featureLayer

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json._

object Field {
  implicit val reads: Reads[Field] = Jsonx.formatCaseClass[Field]
}

/**
 * In code, editable and nullable default to true, and length defaults to None.
 */
case class Field(
                  name: String,
                  `type`: String,
                  alias: String,
                  editable: Boolean = true,
                  nullable: Boolean = true,
                  length: Option[Int] = None
                )
