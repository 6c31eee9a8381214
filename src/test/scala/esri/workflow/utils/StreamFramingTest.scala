/*
 * Runs ZipArchiveManager.zipFlow on a stream of path and byte-source pairs, then unzips the bytes
 * it emits with java.util.zip to check each entry's name and content. A suite-wide actor system
 * materialises the streams and is terminated once all cases have run.
 */
package esri.workflow.utils

import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream

import akka.actor.ActorSystem
import akka.stream.Materializer
import akka.stream.scaladsl.{Sink, Source}
import akka.util.ByteString
import org.apache.commons.io.IOUtils
import org.scalatest.BeforeAndAfterAll
import org.scalatest.funsuite.AnyFunSuite

import scala.concurrent.Await
import scala.concurrent.duration._

class StreamFramingTest extends AnyFunSuite with BeforeAndAfterAll {
  private implicit val system: ActorSystem = ActorSystem("StreamFramingTest")
  private implicit val mat: Materializer = Materializer(system)

  override def afterAll(): Unit = Await.result(system.terminate(), 10.seconds)

  test("each file of the stream becomes one zip entry with its own content, also when downstream pulls slowly") {
    val files = List("a/one.txt" -> List("hello ", "world"), "two.json" -> List("{\"x\":1}"))
    for (slow <- Seq(false, true)) {
      // throttle passes one element per 50 ms, so in the second round the flow's output is pulled
      // slowly rather than all at once.
      val zipFlow = if (slow) ZipArchiveManager.zipFlow.throttle(1, 50.millis) else ZipArchiveManager.zipFlow
      val zipped = Await.result(Source(files.map { case (p, chunks) => p -> Source(chunks.map(ByteString(_))) })
        .via(zipFlow).runWith(Sink.fold(ByteString.empty)(_ ++ _)), 10.seconds)

      val zip = new ZipInputStream(new ByteArrayInputStream(zipped.toArray))
      // getNextEntry returns null after the last entry, which ends the iterator.
      // IOUtils.toByteArray reads only the current entry's bytes.
      val entries = Iterator.continually(zip.getNextEntry).takeWhile(_ != null)
        .map(e => e.getName -> new String(IOUtils.toByteArray(zip), "UTF-8")).toList
      // The two chunks of one.txt come out as one entry, and the folder part of its path is kept
      // in the name.
      assert(entries == List("a/one.txt" -> "hello world", "two.json" -> "{\"x\":1}"))
    }
  }
}
