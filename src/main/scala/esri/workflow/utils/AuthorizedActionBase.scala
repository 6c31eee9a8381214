/*
 * Provides the checks shared by the authorized action builders. It finds and validates a token,
 * then forwards item access and schema checks to ActionUtils along with the required schema
 * version.
 */
package esri.workflow.utils

import esri.workflow.WorkflowConstants
import esri.workflow.exceptions.InvalidTokenException
import esri.workflow.models.portal.OrgInfo
import org.apache.commons.lang3.StringUtils
import play.api.mvc._

import scala.concurrent.{ExecutionContext, Future}

// $COVERAGE-OFF$
trait AuthorizedActionBase {
  def validateToken[A](
    qToken: Option[String], actionUtils: ActionUtils, request: Request[A], checkFormBody: Boolean, checkBodyPath: Option[Seq[String]]
  )(implicit executionContext: ExecutionContext): Future[OrgInfo] = {
    // The first source that yields a token wins: the explicit token, then the form body when
    // enabled, then the headers, then the JSON body path. An explicit empty token stops the search
    // and then fails the blank check below, even if a header holds a valid token.
    val token: String = qToken
      .orElse(if (checkFormBody) actionUtils.getTokenFromFormData(request) else None)
      .orElse(actionUtils.getTokenFromHeaders(request.headers))
      .orElse(checkBodyPath.flatMap(actionUtils.getTokenFromBody(request, _)))
      .getOrElse(throw InvalidTokenException("Token Required"))

    if (StringUtils.isBlank(token)) throw InvalidTokenException("Token Required")

    actionUtils.isAuthorized(token)
  }

  def checkItemAccess[A](actionUtils: ActionUtils, itemId: String, token: String) = actionUtils.checkItemAccess(itemId, token)

  def itemSchemaIsCurrent[A](actionUtils: ActionUtils, itemId: String, token: String) = actionUtils.itemSchemaIsCurrent(itemId, token, WorkflowConstants.requiredSchema)
}
// $COVERAGE-ON$
