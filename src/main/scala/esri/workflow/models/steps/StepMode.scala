/*
 * Lists the three modes the related-properties step runs in; values drives enumeratum's lookup by
 * name and the Play JSON reads and writes of the mode.
 */
package esri.workflow.models.steps

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}

import scala.collection.immutable.IndexedSeq

/**
  * Values for the stepMode step option
  */
sealed abstract trait StepMode extends EnumEntry

@SuppressWarnings(Array("org.wartremover.warts.Null"))
object StepMode extends Enum[StepMode] with PlayJsonEnum[StepMode] {

  case object Create extends StepMode

  case object Edit extends StepMode

  case object View extends StepMode

  val values: IndexedSeq[StepMode] = IndexedSeq(Create, Edit, View)

}
