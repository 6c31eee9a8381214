/*
 * Provides a flow that zips a stream of (path, content source) pairs into one archive byte stream.
 */
package esri.workflow.utils

import akka.NotUsed
import akka.stream.scaladsl.{Flow, Source}
import akka.util.ByteString

object ZipArchiveManager {

  /**
   * Each pair becomes a start marker carrying the path, then the content, then an end marker.
   * flatMapConcat runs the sources one after another, so entries never interleave, which the zip
   * stage needs.
   */
  def zipFlow: Flow[(String, Source[ByteString, Any]), ByteString, NotUsed] = {
    val archiveZipFlow = new ZipArchiveFlow()
    Flow[(String, Source[ByteString, Any])]
      .flatMapConcat { case (path, stream) =>
        val prependElem = Source.single(FileByteStringSeparators.createStartingByteString(path))
        val appendElem = Source.single(FileByteStringSeparators.createEndingByteString())
        stream.prepend(prependElem).concat(appendElem)
      }
      .via(archiveZipFlow)
  }

}
