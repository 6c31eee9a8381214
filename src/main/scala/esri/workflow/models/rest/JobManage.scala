/*
 * Models a JSON request naming one job-management action and the job ids it targets; the action is
 * an enumeratum enum read and written as its object name through Play JSON.
 */
package esri.workflow.models.rest

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}
import play.api.libs.json.{Format, Json}

import scala.collection.immutable.IndexedSeq

/**
 * Backticks let the field use the reserved word `type`, so the JSON key is literally "type".
 */
case class JobManageBody(`type`: JobManageType, jobIds: Seq[String])

object JobManageBody {
  implicit val format: Format[JobManageBody] = Json.format[JobManageBody]
}

sealed trait JobManageType extends EnumEntry

object JobManageType extends Enum[JobManageType] with PlayJsonEnum[JobManageType] {

  /**
   * Parsing only matches entries listed here, so a new case object must also be added to this
   * sequence.
   */
  val values: IndexedSeq[JobManageType] = IndexedSeq(Close, Delete, Upgrade, Reopen)

  case object Close extends JobManageType

  case object Delete extends JobManageType

  case object Upgrade extends JobManageType

  case object Reopen extends JobManageType

}
