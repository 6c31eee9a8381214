/*
 * Builds the authorization actions and filters that controllers compose, passing the injected
 * helpers and the implicit execution context and controller components into each one. The
 * token-checking builders produce an AuthorizedRequest or its no-item variant. The filters then
 * run on that request type, so they can only be chained after an item-scoped builder.
 */
package esri.workflow.utils

import esri.workflow.models.portal.UserLevel
import javax.inject.Inject
import play.api.mvc.{ActionFilter, ControllerComponents}

import scala.concurrent.ExecutionContext

// $COVERAGE-OFF$
class ActionFactory @Inject() (
  privilegeActionFilter: PrivilegeActionFilter,
  actionUtils: ActionUtils,
  licenseUtils: LicensingUtils,
  implicit val ec: ExecutionContext,
  implicit val cc: ControllerComponents
) {
  /**
   * This is a partially applied constructor. Callers pass the explicit token and the item id, and
   * the form-body and JSON-body lookups stay off.
   */
  val AuthorizedAction: (Option[String], String) => AuthorizedAction = new AuthorizedAction(actionUtils)(_, _)
  def AuthorizedActionFormDataToken(itemId: String): AuthorizedAction = new AuthorizedAction(actionUtils)(None, itemId, checkFormBody = true)
  /**
   * The token may also be read from the JSON body at this path, but only after the explicit token
   * and the headers have been tried.
   */
  def AuthorizedActionJsonBodyToken(qToken: Option[String], itemId: String, path: Seq[String]): AuthorizedAction = new AuthorizedAction(actionUtils)(
    qToken, itemId, checkBodyPath = Some(path)
  )
  def AuthorizedActionNoItem(qToken: Option[String]): AuthorizedActionNoItem = new AuthorizedActionNoItem(actionUtils)(qToken)

  def PrivilegedAction(privileges: Seq[String]): ActionFilter[AuthorizedRequest] = privilegeActionFilter.PrivilegedAction(privileges)
  def PrivilegedActionMatchAny(privileges: Seq[String]): ActionFilter[AuthorizedRequest] = privilegeActionFilter.PrivilegedActionMatchAny(privileges)
  def RestrictedUTAction(minUserType: UserLevel): ActionFilter[AuthorizedRequest] = RestrictedUTFilter(actionUtils)(minUserType)
  def RestrictedAdvancedLicense: ActionFilter[AuthorizedRequest] = RestrictedAdvancedLicenseFilter(licenseUtils)
}
// $COVERAGE-ON$
