/*
 * A pass-through flow stage that counts bytes and fails the stream once their total passes a cap.
 * It pulls from upstream only when downstream pulls, so it keeps back-pressure and holds no more
 * than one chunk.
 */
package esri.workflow.utils

import akka.stream.stage.{GraphStage, GraphStageLogic, InHandler, OutHandler}
import akka.stream.{Attributes, FlowShape, Inlet, Outlet}
import akka.util.ByteString
import esri.workflow.exceptions.InvalidArgumentException

/**
 * Passes bytes through unchanged and fails the stream with an InvalidArgumentException once more
 * than maxLength bytes have passed.
 */
class ByteLimiter(maxLength: Long) extends GraphStage[FlowShape[ByteString, ByteString]] {
  val in: Inlet[ByteString] = Inlet("ByteLimiter.in")
  val out: Outlet[ByteString] = Outlet("ByteLimiter.out")

  override val shape: FlowShape[ByteString, ByteString] = FlowShape(in, out)

  override def createLogic(inheritedAttributes: Attributes): GraphStageLogic = new GraphStageLogic(shape) {
    // The counter lives inside the logic, so each materialization counts from zero.
    private var count = 0L

    setHandlers(in, out, new InHandler with OutHandler {
      override def onPush(): Unit = {
        val chunk = grab(in)
        count += chunk.size
        // The check runs after adding the chunk. With maxLength 10, chunks of 6 and 4 both pass,
        // since 10 is not over. Chunks of 6 and 5 reach 11, so the second chunk is never pushed.
        if (count > maxLength) {
          failStage(InvalidArgumentException(s"Request body is larger than $maxLength bytes"))
        } else {
          push(out, chunk)
        }
      }

      override def onPull(): Unit = pull(in)
    })
  }
}
