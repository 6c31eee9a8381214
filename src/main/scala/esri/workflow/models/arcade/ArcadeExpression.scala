/*
 * Decodes JSON into an expression, reading contextType first to decide whether a context object is
 * parsed or a fresh base context is made.
 */
package esri.workflow.models.arcade

import play.api.libs.json._
import scala.util.Try

case class ArcadeExpression(context: ArcadeExpressionContext
                           ,expression: String
                           ,parseMode: ArcadeParseMode)

object ArcadeExpression {

  implicit val reads = Reads[ArcadeExpression] { j =>
    Try {
      val t = (j \ "contextType").as[ArcadeExpressionContextType]
      val context = t match {
        // A base context ignores any context field present in the JSON.
        case ArcadeExpressionContextType.BaseContext  => new BaseArcadeExpressionContext
        case ArcadeExpressionContextType.JobContext   => (j \ "context").as[JobArcadeExpressionContext]
      }
      val expression = (j \ "expression").as[String]
      // a missing or unreadable parse mode falls back to Standard
      val parseMode = (j \ "parseMode").asOpt[ArcadeParseMode].getOrElse(ArcadeParseMode.Standard)
      JsSuccess(ArcadeExpression(context, expression, parseMode))
    }.recover {
      // Failed as lookups throw this, so it becomes a JsError; any other exception is rethrown by
      // get.
      case jre: JsResultException => JsError(jre.errors)
    }.get
  }

}
