/*
 * Lets an authorized request through only when the advanced license is present, and otherwise
 * answers 403 with the not-licensed error as JSON. The check is synchronous and does not look at
 * the request.
 */
package esri.workflow.utils

import esri.workflow.exceptions.WorkflowNotLicensedException
import play.api.libs.json.Json
import play.api.mvc.Results.Forbidden
import play.api.mvc.{ActionFilter, ControllerComponents, Result}

import scala.concurrent.{ExecutionContext, Future}

// $COVERAGE-OFF$
case class RestrictedAdvancedLicenseFilter(
  licenseUtils: LicensingUtils
)(implicit cc: ControllerComponents) extends ActionFilter[AuthorizedRequest] {

  override implicit val executionContext: ExecutionContext = cc.executionContext

  override protected def filter[A](request: AuthorizedRequest[A]): Future[Option[Result]] = Future.successful {
    // None lets the action run, while Some short-circuits it with the given result.
    if (licenseUtils.hasAdvancedLicense) None
    else {
      Some(
        Forbidden(Json.toJson(
          WorkflowNotLicensedException(
            s"ArcGIS Workflow Manager Server Advanced license required for this resource or operation"
          ).dto
        ))
      )
    }
  }
}
// $COVERAGE-ON$
