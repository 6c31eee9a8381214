/*
 * Closed set of request authentication kinds, listed by enumeratum and read or written as JSON by
 * entry name.
 */
package esri.workflow.models.steps

import enumeratum._
sealed trait RequestAuthType extends EnumEntry

object RequestAuthType extends Enum[RequestAuthType] with PlayJsonEnum[RequestAuthType] {
  /**
   * Filled at compile time with the case objects below, in declaration order, so new ones join
   * automatically.
   */
  val values: scala.collection.immutable.IndexedSeq[RequestAuthType] = findValues
  
  case object NoAuth extends RequestAuthType
  case object ApiKey extends RequestAuthType
  case object BearerToken extends RequestAuthType
  case object BasicAuth extends RequestAuthType
  case object DigestAuth extends RequestAuthType
}
