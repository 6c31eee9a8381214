/*
 * Blocks authorized requests whose user level is below the configured minimum, answering 403 with
 * a JSON error that names the user. The user comes from the portal info gathered during token
 * validation.
 */
package esri.workflow.utils

import esri.workflow.exceptions.InsufficientPrivilegesException
import esri.workflow.models.portal.UserLevel
import play.api.libs.json.Json
import play.api.mvc.Results.Forbidden
import play.api.mvc.{ActionFilter, ControllerComponents, Result}

import scala.concurrent.{ExecutionContext, Future}

// $COVERAGE-OFF$
case class RestrictedUTFilter(
  actionUtils: ActionUtils
)(
  minLicense: UserLevel
)(implicit cc: ControllerComponents) extends ActionFilter[AuthorizedRequest] {

  override implicit val executionContext: ExecutionContext = cc.executionContext

  override protected def filter[A](request: AuthorizedRequest[A]): Future[Option[Result]] = Future.successful {
    val user = request.orgInfo.user
    // Delegates to userHasMinUT, and None lets the request continue.
    if (actionUtils.userHasMinUT(user, minLicense)) None
    else {
      Some(
        Forbidden(Json.toJson(
          InsufficientPrivilegesException(
            s"${user.username}'s user type is not compatible with this resource or operation"
          ).dto
        ))
      )
    }
  }
}
// $COVERAGE-ON$
