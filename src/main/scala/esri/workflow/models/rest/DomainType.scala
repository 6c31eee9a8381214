/*
 * Defines the two domain kinds as an enumeratum enum, which is read from and written to Play JSON
 * by object name.
 */
package esri.workflow.models.rest

import enumeratum._

import scala.collection.immutable

/**
  * Domain types from an ESRI Map Service.
  *
  */
sealed trait DomainType extends EnumEntry

object DomainType extends Enum[DomainType] with PlayJsonEnum[DomainType] {
  val values: immutable.IndexedSeq[DomainType] = findValues

  /**
   * The lowercase object names serve as the JSON strings, so renaming one changes what parses.
   */
  case object codedValue extends DomainType

  case object range extends DomainType

}
