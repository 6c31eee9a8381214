/*
 * Describes the JSON shapes for job query results and for job statistics requests and replies,
 * using Play JSON formats derived from the case classes. FieldType values give each column's type
 * in QueryResultFieldDefinition, and JobQueryResult lists these next to rows of raw JsValue cells.
 */
package esri.workflow.models.rest

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import enumeratum.{Enum, EnumEntry, PlayJsonEnum}
import play.api.libs.json._

sealed trait FieldType extends EnumEntry

object FieldType extends Enum[FieldType] with PlayJsonEnum[FieldType] {
  /**
   * findValues collects the case objects below, so adding an entry needs only a new case object;
   * PlayJsonEnum reads and writes each one by its object name, such as "DateTime".
   */
  val values = findValues

  case object String extends FieldType

  case object DateTime extends FieldType

  case object Integer extends FieldType

  case object Boolean extends FieldType

  case object Double extends FieldType

}

case class QueryResultFieldDefinition(
                                       name: String,
                                       fieldType: FieldType
                                     )

object QueryResultFieldDefinition {
  implicit val format = Json.format[QueryResultFieldDefinition]
}

case class JobQueryResult(q: String,
                          fields: Seq[QueryResultFieldDefinition],
                          results: Seq[Seq[JsValue]],
                          start: Int,
                          nextStart: Int,
                          num: Int)

object JobQueryResult {
  /**
   * Only writes is derived, so a JobQueryResult can be sent as JSON but not parsed from it.
   */
  implicit val writes = Json.writes[JobQueryResult]
}

case class JobStatisticsQuery(
                               q: Option[String],
                               search: Option[String],
                               groupBy: Option[String] = None,
                               spatialExtent: Option[String] = None,
                               hasLocation: Option[Boolean] = None
                             )
object JobStatisticsQuery {
  // Missing fields fall back to the case class defaults when reading
  implicit val format = Jsonx.formatCaseClassUseDefaults[JobStatisticsQuery]
}

case class GroupedValue(value: String, count: Int)

object GroupedValue {
  implicit val format = Json.format[GroupedValue]
}

case class JobStatistics(total: Int, groupBy: Option[String] = None, groupedValues: Option[Seq[GroupedValue]] = None)

object JobStatistics {
  /**
   * When reading, a missing groupBy or groupedValues takes its None default, as JobStatisticsQuery
   * does.
   */
  implicit val format = Jsonx.formatCaseClassUseDefaults[JobStatistics]
}
