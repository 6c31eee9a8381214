/*
 * Says how an override value is read: User as literal text validated by type, Arcade as an
 * expression evaluated against the job.
 */
package esri.workflow.models.steps

import enumeratum._

import scala.collection.immutable

sealed trait InputType extends EnumEntry

object InputType extends Enum[InputType] with PlayJsonEnum[InputType] {

  val values: immutable.IndexedSeq[InputType] = findValues

  case object User extends InputType

  case object Arcade extends InputType

}
