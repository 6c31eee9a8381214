/*
 * Enumerates where a request's API key goes, query parameters or a header, with Play JSON reading
 * and writing each case by name.
 */
package esri.workflow.models.steps

import enumeratum._

import scala.collection.immutable

sealed trait RequestAuthAPIKeyAddedTo extends EnumEntry

object RequestAuthAPIKeyAddedTo extends Enum[RequestAuthAPIKeyAddedTo] with PlayJsonEnum[RequestAuthAPIKeyAddedTo] {
  /**
   * Listed by hand, so a new case object must be added here, or name lookup and JSON reads will
   * not find it.
   */
  val values: immutable.IndexedSeq[RequestAuthAPIKeyAddedTo] = immutable.IndexedSeq(QueryParams, Header)

  case object QueryParams extends RequestAuthAPIKeyAddedTo
  case object Header extends RequestAuthAPIKeyAddedTo
}
