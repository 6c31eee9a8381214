/*
 * Defines the three kinds of linked attachment a step can accept, with enumeratum providing the
 * value list and Play JSON conversion.
 */
package esri.workflow.models.steps

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}

sealed trait AttachmentLinkType extends EnumEntry
object AttachmentLinkType extends Enum[AttachmentLinkType] with PlayJsonEnum[AttachmentLinkType] {
  val values = findValues

  case object File extends AttachmentLinkType
  case object Text extends AttachmentLinkType
  case object Url extends AttachmentLinkType
}
