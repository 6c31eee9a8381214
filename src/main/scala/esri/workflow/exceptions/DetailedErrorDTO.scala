/*
 * Builds a JSON error body that also carries validation messages grouped by JSON path.
 */
package esri.workflow.exceptions

import play.api.libs.json._

import scala.collection.Seq

case class DetailedErrorDTO(message: String, `type`: String, details: Seq[(String,Seq[String])])

object DetailedErrorDTO {
  /**
   * For example, ("/a", Seq("x")) is written as {"path":"/a","errors":["x"]}.
   */
  implicit def tupleWrites[A,B](implicit writesA: Writes[A], writesB: Writes[B]): Writes[Tuple2[A, B]] = new Writes[Tuple2[A, B]] {
    def writes(tuple: Tuple2[A, B]): JsObject = Json.obj(
      "path" -> tuple._1,
      "errors" -> tuple._2
    )
  }
  implicit val writes = Json.writes[DetailedErrorDTO]
}
