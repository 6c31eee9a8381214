/*
 * Pairs an upload alias with its Play temporary file.
 */
package esri.workflow.models.da

import play.api.libs.Files.TemporaryFile

case class AttachmentFile(alias: String, file: TemporaryFile)
