/*
 * Models a versioned job diagram built around its step graph, deriving the first step id when
 * constructed and, on first use, a reverse-edge map of each path's target step to the steps
 * leading into it. The companion writes a flat REST shape by lifting the diagram details fields to
 * the root, and reads stored records whose details field holds a JSON string.
 */
package esri.workflow.models.da.diagram

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import esri.workflow.WorkflowConstants.Fields.{diagramDetails => flDiagramDetails}
import esri.workflow.exceptions.InvalidDiagramException
import esri.workflow.utils.WorkflowCustomNaming
import play.api.libs.json._

import scala.collection.mutable

case class JobDiagram(diagramId: String,
                      diagramVersion: Int,
                      diagramName: String,
                      description: Option[String],
                      diagramDetails: DiagramDetails) extends Diagram {

  val firstStepId: String = DiagramUtils.getFirstStepInfo(diagramDetails.steps)._1
  /**
   * For example, steps A and B both with paths to C give C -> {A, B}.
   */
  lazy val reversePaths: mutable.MultiMap[String, String] = {
    val map = new mutable.HashMap[String, mutable.Set[String]] with mutable.MultiMap[String, String]
    diagramDetails.steps.foreach(s => s.paths.foreach(p => map.addBinding(p.nextStep, s.id)))
    map
  }
}

object JobDiagram {
  def toRestJson(workflow: JobDiagram): JsValue = {
    // lift the diagramDetails fields to the root and drop the nested object
    val pruneReads = JsPath.json.update((JsPath \ "diagramDetails").json.pick)
      .andThen[JsObject]((JsPath \ "diagramDetails").prune)
    // An InvalidDiagramException is thrown when the transform fails.
    Json.toJson(workflow)(Jsonx.formatCaseClass[JobDiagram]).transform(pruneReads).getOrElse(
      throw new InvalidDiagramException(
        s"Version ${workflow.diagramVersion} of ${workflow.diagramName} (ID: ${workflow.diagramId}) is not a valid diagram"))
  }

  //custom reads to parse double-encoded json
  val r: Reads[JobDiagram] = {
    // Replaces the string value with the JSON it parses to, before the case-class reads run.
    val detailsReads = (JsPath \ flDiagramDetails).json.update(JsPath.read[String] map {
      Json.parse
    })
    detailsReads andThen WorkflowCustomNaming.camelCaseReads(Json.reads[JobDiagram].reads)
  }
}
