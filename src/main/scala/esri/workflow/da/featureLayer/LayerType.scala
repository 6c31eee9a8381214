/*
 * Enumerates two layer kinds as enumeratum entries, which PlayJsonEnum reads and writes as JSON.
 */
package esri.workflow.da.featureLayer

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}

import scala.collection.immutable

sealed trait LayerType extends EnumEntry

object LayerType extends Enum[LayerType] with PlayJsonEnum[LayerType] {
  /**
   * The findValues macro collects the case objects declared below.
   */
  val values: immutable.IndexedSeq[LayerType] = findValues

  case object WorkflowSchema extends LayerType

  case object WorkflowLocationsView extends LayerType

}
