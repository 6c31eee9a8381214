/*
 * Wraps a request with the item id and portal info that the downstream filters read.
 */
package esri.workflow.utils

import esri.workflow.models.portal.OrgInfo
import play.api.mvc.{Request, WrappedRequest}

case class AuthorizedRequest[A](private val request: Request[A], itemId: String, orgInfo: OrgInfo) extends WrappedRequest[A](request)
