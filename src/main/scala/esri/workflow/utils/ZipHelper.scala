package esri.workflow.utils

import java.nio.file.Path

import akka.stream.{IOResult, Materializer}
import akka.stream.scaladsl.{FileIO, Source}
import akka.util.ByteString
import com.google.inject.ImplementedBy

import scala.collection.immutable.Iterable
import scala.concurrent.Future

/**
  * A helper trait wrapping the zipping logic which uses statics from an external source
  */
@ImplementedBy(classOf[ZipHelperImpl])
trait ZipHelper {
  /**
    * Generates a zip file at the path specified
    *
    * @param src A source of data to be run through the processing function to generate entries in the zip file
    * @param path The location where the zip file will be stored
    * @param f A function to process the data from the passed in source into Sources of data that can be streamed into the zip file
    * @tparam T The type of data that the source will provide
    * @return A Future that will resolve into an IOResult when the write is complete
    */
  def zipFiles[T](src: Iterable[T], path: Path)(f: T => Future[(String,Source[ByteString,_])])(implicit mat: Materializer): Future[IOResult] = {
    // Parallelism 1 keeps at most one call to f in flight, so zip entries are written in the order
    // of src.
    Source[T](src)
      .mapAsync(1)(f)
      .via(ZipArchiveManager.zipFlow)
      .runWith(FileIO.toPath(path))(mat)
  }
}
