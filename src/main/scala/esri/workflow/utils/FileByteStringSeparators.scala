package esri.workflow.utils

import java.nio.charset.StandardCharsets
import java.util.UUID

import akka.util.ByteString

/**
 * Markers that frame each file in a stream of file contents: a start marker that carries the
 * file's path, then the file's bytes, then an end marker (see ZipArchiveManager). The markers
 * begin with a random id made once per process, so file data cannot be taken for a marker.
 */
object FileByteStringSeparators {
  private val id = UUID.randomUUID().toString
  private val startPrefix = ByteString(s"<<file-start:$id>>", StandardCharsets.UTF_8.name)
  private val endMarker = ByteString(s"<<file-end:$id>>", StandardCharsets.UTF_8.name)

  def createStartingByteString(path: String): ByteString = startPrefix ++ ByteString(path, StandardCharsets.UTF_8.name)

  def createEndingByteString(): ByteString = endMarker

  def isStartingByteString(bytes: ByteString): Boolean = bytes.startsWith(startPrefix)

  def isEndingByteString(bytes: ByteString): Boolean = bytes == endMarker

  /**
   * The path that createStartingByteString put into the marker.
   */
  def getPathFromStartingByteString(bytes: ByteString): String = bytes.drop(startPrefix.length).decodeString(StandardCharsets.UTF_8)
}
