/*
 * Produces action filters that ask PrivilegeUtils, through checkPrivileges or its match-any form,
 * whether the caller holds the given privileges. The caller is identified by the token and item id
 * on an AuthorizedRequest. A true answer lets the request through, and false stops it with a 403
 * JSON error body.
 */
package esri.workflow.utils

import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.exceptions.InsufficientPrivilegesException
import javax.inject.Inject
import play.api.libs.json.Json
import play.api.mvc.Results.Forbidden
import play.api.mvc.{ActionFilter, Result}

import scala.concurrent.{ExecutionContext, Future}

class PrivilegeActionFilter @Inject() (privilegeUtils: PrivilegeUtils) {

  def PrivilegedAction(privileges: Seq[String])(implicit ec: ExecutionContext): ActionFilter[AuthorizedRequest] = new ActionFilter[AuthorizedRequest] {
    def executionContext: ExecutionContext = ec

    override def filter[A](request: AuthorizedRequest[A]): Future[Option[Result]] = {
      // A failed privilege lookup is not mapped to a 403 here; it fails the request instead.
      privilegeUtils.checkPrivileges(new RequestContext(request.orgInfo.token, request.itemId), privileges).map(checkResult(privileges))
    }
  }

  def PrivilegedActionMatchAny(privileges: Seq[String])(implicit ec: ExecutionContext): ActionFilter[AuthorizedRequest] = new ActionFilter[AuthorizedRequest] {
    def executionContext: ExecutionContext = ec

    override def filter[A](request: AuthorizedRequest[A]): Future[Option[Result]] = {
      privilegeUtils.checkPrivilegesMatchAny(new RequestContext(request.orgInfo.token, request.itemId), privileges).map(checkResult(privileges))
    }
  }

  /**
   * The message lists every requested privilege, not only the missing ones: Seq(a, b) gives
   * "Missing Privilege(s): a, b".
   */
  private def checkResult(privileges: Seq[String])(hasPrivilege: Boolean): Option[Result] = if (hasPrivilege) None
  else {
    val e = InsufficientPrivilegesException(s"Missing Privilege(s): ${privileges.mkString(", ")}")
    Some(Forbidden(Json.toJson(e.dto)))
  }
}
