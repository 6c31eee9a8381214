/*
 * Finds the URL of the portal's federated server whose serverFunction matches a configured name,
 * and keeps it in a field so later calls skip the request. getWorkflowServerUrl checks that field
 * first; on a miss it resolves the portal URL, requests the servers list with the token as query
 * parameter and the portal secret as a header, then picks the match.
 */
package esri.workflow.models.portal

import esri.workflow.WorkflowConstants.PortalValues
import esri.workflow.exceptions.PortalException
import esri.workflow.utils.JsonHelpers.ResponseHelpers
import esri.workflow.utils.arcgisClient.ArcGISClient
import javax.inject.{Inject, Singleton}
import play.api.Logger

import play.api.libs.json.JsObject

import scala.concurrent.{ExecutionContext, Future}

/**
  * Gets the workflow server url from the portal's federated servers and caches it
  */
@Singleton
class WorkflowServerUrlProvider @Inject()(ws: ArcGISClient,
                                          portalUrlProvider: PortalUrlProvider)
                                         (implicit val ec: ExecutionContext) {

  implicit private val logger: Logger = Logger(this.getClass)

  // helper to get server url
  private def getWorkflowServerUrlInternal(token: String,
                                           portalSecret: String): Future[Option[String]] = {
    for {
      portalUrl <- portalUrlProvider.getPortalUrl
      client <- ws.url(s"$portalUrl/sharing/rest/portals/self/servers")
      _ = logger.debug(s"About to get servers from ${client.url}")
      results <- client
        .withQueryStringParameters("f" -> "json", "token" -> token)
        .withHttpHeaders("serverKey" -> portalSecret)
        .get()
    } yield {
      val json = results.getPortalCheckedJson
      // A missing or non-array servers field becomes an empty list, giving None rather than a
      // parse error.
      val allServers: Seq[JsObject] = (json \ "servers").asOpt[Array[JsObject]].map(_.toList).getOrElse(Seq.empty[JsObject])
      // Only the first matching server counts; if it lacks a url string the result is None.
      val workflowServerUrl: Option[String] = allServers.find { server =>
        (server \ "serverFunction").asOpt[String].contains(PortalValues.ServerFunctionName)
      }.flatMap(s => (s \ "url").asOpt[String])

      logger.trace(s"Workflow server is $workflowServerUrl")
      workflowServerUrl
    }
  }

  // cached url for workflow server, filled in on first lookup
  private var workflowServerUrl: Option[String] = None
  private def getOrUpdateWorkflowServerUrl(token: String,
                                           portalSecret: String): Future[String] = {
    this.workflowServerUrl.map(Future.successful).getOrElse {
      getWorkflowServerUrlInternal(token, portalSecret).map { url =>
        // None is stored as well, so a failed lookup is retried on the next call while this one
        // fails with PortalException.
        this.workflowServerUrl = url
        this.workflowServerUrl.getOrElse(throw PortalException(s"Unable to retrieve workflow server from portal federated servers."))
      }
    }
  }

  def getWorkflowServerUrl(token: String,
                           portalSecret: String): Future[String] = {
    getOrUpdateWorkflowServerUrl(token, portalSecret)
  }
}
