/*
 * Guards an item-scoped endpoint. It resolves and validates the caller's token, then confirms that
 * the caller can read the item and that the item's schema is current. It logs any scheduler task
 * headers and finally hands the block an AuthorizedRequest carrying the item id and the portal
 * info.
 */
package esri.workflow.utils

import javax.inject.Inject
import play.api.mvc._
import scala.concurrent.{ExecutionContext, Future}

// $COVERAGE-OFF$
case class AuthorizedAction @Inject() (
  actionUtils: ActionUtils
)(
  qToken: Option[String], itemId: String,
  checkFormBody: Boolean = false,
  checkBodyPath: Option[Seq[String]] = None
)(
  implicit cc: ControllerComponents
) extends ActionBuilder[AuthorizedRequest, AnyContent] with AuthorizedActionBase {

  override implicit val executionContext: ExecutionContext = cc.executionContext
  override val parser: BodyParser[AnyContent] = cc.parsers.defaultBodyParser

  override def invokeBlock[A](request: Request[A], block: AuthorizedRequest[A] => Future[Result]): Future[Result] = {
    // The steps run in sequence, and any failed Future stops the chain before the block runs.
    for {
      o <- validateToken(qToken, actionUtils, request, checkFormBody, checkBodyPath)
      _ <- checkItemAccess(actionUtils, itemId, o.token)
      _ <- itemSchemaIsCurrent(actionUtils, itemId, o.token)
      _ = actionUtils.getTaskInfoFromHeaders(request.headers)
      result <- block(AuthorizedRequest(request, itemId, o))
    } yield result
  }
}
// $COVERAGE-ON$
