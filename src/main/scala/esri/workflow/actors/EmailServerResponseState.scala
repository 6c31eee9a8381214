/*
 * Lists the states the e-mail actor reports: Queued after the first send starts, Retrying, Sent
 * and Failed; PlayJsonEnum supplies their JSON format by name.
 */
package esri.workflow.actors

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}

import scala.collection.immutable

sealed trait EmailServerResponseState extends EnumEntry

object EmailServerResponseState extends Enum[EmailServerResponseState] with PlayJsonEnum[EmailServerResponseState] {

  val values: immutable.IndexedSeq[EmailServerResponseState] = findValues

  case object Queued extends EmailServerResponseState
  case object Retrying extends EmailServerResponseState
  case object Sent extends EmailServerResponseState
  case object Failed extends EmailServerResponseState

}
