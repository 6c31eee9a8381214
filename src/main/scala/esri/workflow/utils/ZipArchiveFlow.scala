/*
 * Wraps ZipArchiveFlowStage as a named Akka Streams stage with one inlet and one outlet that turns
 * marked file byte chunks into zip archive bytes.
 */
package esri.workflow.utils

import akka.event.Logging
import akka.stream._
import akka.stream.stage.{GraphStage, GraphStageLogic}
import akka.util.ByteString

class ZipArchiveFlow
  extends GraphStage[FlowShape[ByteString, ByteString]] {

  val in: Inlet[ByteString] = Inlet(Logging.simpleName(this) + ".in")
  val out: Outlet[ByteString] = Outlet(Logging.simpleName(this) + ".out")

  override def initialAttributes: Attributes = Attributes.name(Logging.simpleName(this))

  override val shape = FlowShape(in, out)

  /**
   * Creates fresh logic on each materialization, so every run gets its own zip buffer.
   */
  override def createLogic(inheritedAttributes: Attributes): GraphStageLogic =
    new ZipArchiveFlowStage(shape)

}
