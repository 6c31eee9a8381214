/*
 * Fixed set of two relationship kinds, parsed from and written to JSON as their entry names,
 * "OneToOne" or "OneToMany".
 */
package esri.workflow.models.rest

import enumeratum.{ PlayJsonEnum, Enum, EnumEntry }

import scala.collection.immutable.IndexedSeq

sealed trait RelationshipType extends EnumEntry

object RelationshipType extends Enum[RelationshipType] with PlayJsonEnum[RelationshipType] {
  /**
   * A case object missing from this list cannot be looked up by name or read from JSON.
   */
  val values: IndexedSeq[RelationshipType] = IndexedSeq(OneToOne, OneToMany)

  case object OneToOne extends RelationshipType
  case object OneToMany extends RelationshipType
}
