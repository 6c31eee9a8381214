/*
 * Lists the HTTP methods a workflow step can use, as an enumeratum enum that Play JSON reads and
 * writes by each object's name.
 */
package esri.workflow.models.steps

import enumeratum._

import scala.collection.immutable.IndexedSeq

sealed trait RequestType extends EnumEntry

object RequestType extends Enum[RequestType] with PlayJsonEnum[RequestType] {
  case object GET extends RequestType
  case object POST extends RequestType
  case object PUT extends RequestType
  case object DELETE extends RequestType
  case object HEAD extends RequestType
  case object PATCH extends RequestType
  case object OPTIONS extends RequestType

  /**
   * Name lookups and JSON parsing search only this list, so a new case object must also be added
   * here.
   */
  val values: IndexedSeq[RequestType] = IndexedSeq(GET, POST, PUT, DELETE, HEAD, PATCH, OPTIONS)
}
