package esri.workflow.utils

import enumeratum._

sealed trait AttachmentSelectionType extends EnumEntry

/**
 * PlayJsonEnum reads and writes entries by name: "None", "All" or "Folder".
 */
object AttachmentSelectionType extends Enum[AttachmentSelectionType] with PlayJsonEnum[AttachmentSelectionType] {
  val values: scala.collection.immutable.IndexedSeq[AttachmentSelectionType] = findValues

  // No attachments are processed
  case object None extends AttachmentSelectionType
  // All embedded attachments
  case object All extends AttachmentSelectionType
  // Attachments from the selected folders
  case object Folder extends AttachmentSelectionType
}
