/*
 * Builds a zip archive incrementally from a byte stream in which start and end marker elements
 * bound each file's content. Each element goes into a ZipOutputStream backed by an in-memory
 * builder. Any bytes produced so far are then pushed downstream and the builder cleared. On
 * upstream finish the archive is closed and its remaining bytes are emitted.
 */
package esri.workflow.utils

import java.util.zip.{ZipEntry, ZipOutputStream}

import akka.stream.{FlowShape, Inlet, Outlet}
import akka.stream.stage.{GraphStageLogic, InHandler, OutHandler}
import akka.util.{ByteString, ByteStringBuilder}

class ZipArchiveFlowStage(val shape: FlowShape[ByteString, ByteString]) extends GraphStageLogic(shape) {

  type InType = ByteString
  type OutType = ByteString

  /**
   * The zip stream writes into this builder, and the stage drains it after each element.
   */
  private val builder = new ByteStringBuilder()
  private val zip = new ZipOutputStream(builder.asOutputStream)

  /**
   * Stays true until the first element arrives; a stream with no elements emits nothing on finish,
   * not even an empty archive.
   */
  private var emptyStream = true

  private def in: Inlet[InType] = shape.in
  private def out: Outlet[OutType] = shape.out

  setHandler(out, new OutHandler {
    override def onPull(): Unit = {
      if (isClosed(in)) {
        emptyStream = true
        completeStage()
      }
      else pull(in)
    }
  })

  setHandler(in, new InHandler {

    override def onPush(): Unit = {
      emptyStream = false
      val element = grab(in)
      if (FileByteStringSeparators.isStartingByteString(element)) {
        val name = FileByteStringSeparators.getPathFromStartingByteString(element)
        zip.putNextEntry(new ZipEntry(name))
      } else if (FileByteStringSeparators.isEndingByteString(element)) {
        zip.closeEntry()
      } else {
        val array = element.toArray
        zip.write(array, 0, array.length)
      }
      zip.flush()
      val result = builder.result()
      // The compressor may buffer input and produce no bytes yet; pulling again instead of pushing
      // an empty ByteString keeps downstream demand satisfied.
      if (result.nonEmpty) {
        builder.clear()
        push(out, result)
      } else {
        pull(in)
      }
    }

    //on upstream finish if there was data then close
    override def onUpstreamFinish(): Unit = {
      if (!emptyStream) {
        zip.close()
        // Unlike push, emit waits for demand, so the closing archive bytes are delivered before
        // the stage completes.
        emit(out, builder.result())
        builder.clear()
      }
      super.onUpstreamFinish()
    }

  })

}
