/*
 * Token-only variant of the authorized action, for endpoints not tied to an item. It validates the
 * token and license but skips the item access, schema and scheduler-header steps, and passes the
 * portal info on in an AuthorizedRequestNoItem.
 */
package esri.workflow.utils

import javax.inject.Inject
import play.api.mvc._

import scala.concurrent.{ExecutionContext, Future}

// $COVERAGE-OFF$
case class AuthorizedActionNoItem @Inject() (
  actionUtils: ActionUtils
)(
  qToken: Option[String],
  checkFormBody: Boolean = false,
  checkBodyPath: Option[Seq[String]] = None
)(
  implicit cc: ControllerComponents
) extends ActionBuilder[AuthorizedRequestNoItem, AnyContent] with AuthorizedActionBase {

  override implicit val executionContext: ExecutionContext = cc.executionContext
  override val parser: BodyParser[AnyContent] = cc.parsers.defaultBodyParser

  override def invokeBlock[A](request: Request[A], block: AuthorizedRequestNoItem[A] => Future[Result]): Future[Result] = {
    validateToken(qToken, actionUtils, request, checkFormBody, checkBodyPath).flatMap { o =>
      block(AuthorizedRequestNoItem(request, o))
    }
  }
}
// $COVERAGE-ON$
