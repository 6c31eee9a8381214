/*
 * Wraps a request with the portal info found for its token, with no item attached.
 */
package esri.workflow.utils

import esri.workflow.models.portal.OrgInfo
import play.api.mvc.{Request, WrappedRequest}

case class AuthorizedRequestNoItem[A](private val request: Request[A], orgInfo: OrgInfo) extends WrappedRequest[A](request)
