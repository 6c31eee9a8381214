/*
 * Defines a closed set of data types that Play JSON reads and writes by their object names, such
 * as "DateTime".
 */
package esri.workflow.models.rest

import enumeratum._

import scala.collection.immutable

//======================================================================================================================
// Data Type Enumeration Factory
//======================================================================================================================

sealed trait DataType extends EnumEntry

object DataType extends Enum[DataType] with PlayJsonEnum[DataType] {
  /**
   * The findValues macro collects the case objects below in declaration order, so a new case
   * object joins this list without editing it.
   */
  val values: immutable.IndexedSeq[DataType] = findValues

  // Esri Data Types
  case object String   extends DataType
  case object DateTime extends DataType
  case object Integer  extends DataType
  case object Boolean  extends DataType
  case object Double   extends DataType
  case object Unknown  extends DataType
}
