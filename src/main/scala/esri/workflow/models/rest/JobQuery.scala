/*
 * Models a job search request as JSON, with optional filters, sort fields and paging through start
 * and num. Jsonx derives the case class formats, and SortOrder reads and writes through enumeratum
 * by entry name.
 */
package esri.workflow.models.rest

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import enumeratum.{Enum, EnumEntry, PlayJsonEnum}
import play.api.libs.json._

import scala.collection.immutable.IndexedSeq

sealed trait SortOrder extends EnumEntry

object SortOrder extends Enum[SortOrder] with PlayJsonEnum[SortOrder] {

  /**
   * JSON strings are matched only against these entries, so a new case object must be listed here
   * too.
   */
  val values: IndexedSeq[SortOrder] = IndexedSeq(Asc, Desc)

  case object Asc extends SortOrder
  case object Desc extends SortOrder

}

/**
 * With no sortOrder given, the field sorts ascending.
 */
case class SortField(field: String, sortOrder: SortOrder = SortOrder.Asc)

object SortField {
  implicit lazy val format: Format[SortField] = Jsonx.formatCaseClass[SortField]
}

case class JobQuery (
  q: Option[String] = None,
  search: Option[String] = None,
  fields: Option[Seq[String]] = None,
  displayNames: Option[Seq[String]] = None,
  sortFields: Option[Seq[SortField]] = None,
  spatialExtent: Option[String] = None,
  hasLocation: Option[Boolean] = None,
  start: Int = 0,
  num: Int = 50
)

object JobQuery {
  implicit lazy val format: Format[JobQuery] = Jsonx.formatCaseClass[JobQuery]
}
