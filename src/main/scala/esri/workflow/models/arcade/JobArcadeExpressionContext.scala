/*
 * An Arcade expression context that names one job by its id.
 */
package esri.workflow.models.arcade

import play.api.libs.json.{Json, Reads}

case class JobArcadeExpressionContext(jobId: String) extends ArcadeExpressionContext

object JobArcadeExpressionContext {
  /**
   * Json.format builds a full Format, but typing it as Reads offers only JSON parsing implicitly.
   */
  implicit val reads: Reads[JobArcadeExpressionContext] = Json.format[JobArcadeExpressionContext]
}
