package esri.workflow.models.portal

import java.net.URL
import java.util.{Locale, UUID}

import akka.Done
import esri.workflow.exceptions.{InvalidArgumentException, PortalException}
import esri.workflow.models.rest.diagram.DataSource
import esri.workflow.models.rest.ActiveVersion
import esri.workflow.models.steps.{AccessPermission, StepExecutionInfo}
import esri.workflow.utils.JsonHelpers.{JsResultValidator, ResponseHelpers}
import esri.workflow.utils.WMXStringUtils.stripCurlyBraces
import esri.workflow.utils.arcgisClient.ArcGISClient
import esri.workflow.utils.{PortalTokenHelper, WMXStringUtils}
import esri.workflow.utils.FutureHelpers.FutureHelpersImplicits
import javax.inject.Inject
import play.api.Logger
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future
import scala.util.Try

/**
  * A client for dealing with the Version Manamgement Server within the portal.
  *
  * @param ws the client for calling the portal
  */
class VersionManagementServerClient @Inject()(ws: ArcGISClient, contentClient: PortalContentClient,
                                              portalTokenHelper: PortalTokenHelper, stringUtils: WMXStringUtils) {
  
  implicit private val logger =  Logger(this.getClass())
  
  /**
    * Calculates the relative servers URL for the given endpoint.
    *
    * @param serviceUrl URL of the service exposed
    * @param endpoint the endpoint to access
    * @return the URL of the target endpoint as a string
    */
  private [portal] def getUrl(serviceUrl: String, endpoint: String): String = {
    // With no service URL, only a root-relative path such as "/create" is returned.
    if (serviceUrl.isEmpty) {
      s"/$endpoint"
    } else {
      val serviceUrlWithSlash: String = if (serviceUrl.endsWith("/")) serviceUrl else serviceUrl+"/"
      // The trailing slash makes java.net.URL resolve the endpoint under the service path instead
      // of replacing its last segment. For example, ".../S/FeatureServer" becomes
      // ".../S/VersionManagementServer/" and then ".../S/VersionManagementServer/create". Every
      // occurrence of "FeatureServer" in the string is replaced.
      new URL(new URL(serviceUrlWithSlash.replace("FeatureServer", "VersionManagementServer")), endpoint).toString
    }
  }

  /**
    * Finds the active version within the given list.
    *
    * @param versionName the name of the version to find
    * @param activeVersions  the list of version to search
    * @return the active version if found within the list
    */
  private [portal] def findActiveVersion(versionName: String, activeVersions: Seq[ActiveVersion],
                                         dataSource: DataSource): Option[ActiveVersion] = {
    logger.debug(s"Checking if version $versionName for data source ${dataSource.name} already exists in the job")
    // The item ID is everything after the first "id=". If the URL has no "id=", or nothing follows
    // it, the whole URL is compared instead.
    val idx = dataSource.url.indexOf("id=")
    val portalId = if (idx > -1 && dataSource.url.length > (idx+3))
      dataSource.url.substring(idx+3)
    else {
      dataSource.url
    }

    activeVersions.find(version => {
      // Only the text after the first dot is compared with versionName. For example, "a.Job 5"
      // matches "Job 5", and "a.b.c" matches "b.c".
      val idx = version.name.indexOf('.')
      val activeVersionName = if(idx > -1 && version.name.length > (idx+1))
        version.name.substring(idx+1) else version.name
      activeVersionName == versionName && version.layerItemId == portalId}
    )
  }

  /**
    * Creates all the versions needed for the given data sources; if versions already is within the data exists, they
    * are just returned.
    *
    * @param info the step execution information
    * @param jobName the name of the job which requires the versions
    * @param jobId the ID of the job for which these versions are required
    * @param activeVersions the list of version which might already exist
    * @param dataSources the data sources on which versions are required
    * @return a future that eventually will contains the list of valid versions
    */
  def createVersions(info: StepExecutionInfo, jobName: String, jobId: String, activeVersions: Seq[ActiveVersion],
                     dataSources: Set[DataSource],
                     accessPermission: AccessPermission): Future[Set[Option[ActiveVersion]]] = {
    def createVersion(url: String, token: String): Future[VersionInfo] = {
      logger.debug(s"About to call service to create version $jobName")
      ws.url(getUrl(url, "create")).flatMap(
        request => {
          // A federated server token is fetched for this service URL, and it is added last to the
          // query string.
          portalTokenHelper.getFederatedServerToken(url, token).map(token => {
            val request2 = request.withQueryStringParameters(("f", "json"), ("versionName", jobName),
              ("accessPermission", accessPermission.toString.toLowerCase(Locale.ROOT)))
            logger.trace(s"Creating version with request $request2")
            (token, request2)
          }).flatMap(tuple => tuple._2.addQueryStringParameters(("token", tuple._1)).get().map(response => {
            val json = response.getPortalCheckedJson
            (json\"versionInfo").validate[VersionInfo].handleJsError
          }))
      })
    }

    /**
      * Creates a new version, or verifies an existing version on a given data source
      *
      * @param dataSource the data source for which the version was required
      * @return a future that eventually will contains the list of valid versions
      */
    def createVersionIfNotValid(activeVersion: ActiveVersion, dataSource: DataSource, t: String): Future[Option[ActiveVersion]] = {
      def versionExists(url: String, versionId: String, token: String): Future[Option[VersionInfo]] = {
        ws.url(getUrl(url, s"versions/$versionId")).flatMap(_
          .withQueryStringParameters(("f", "json"), ("token", token)).get().map(response => {
            val json = response.getPortalCheckedJson
            json.validate[VersionInfo].asOpt
          }))
      }

      // The private URL is preferred for all server calls when present.
      val url = activeVersion.privateUrl.getOrElse(activeVersion.url)
      portalTokenHelper.getFederatedServerToken(url, t).flatMap(token => {
        // Any error while checking is treated like a missing version, so an unreachable or
        // forbidden version leads to creating a new one.
        versionExists(url, activeVersion.versionId, token).recover { case _ => None }.flatMap(existingVersionInfo => {
          existingVersionInfo.map(vi => {
            logger.debug(s"Version ${activeVersion.name} is still a valid version in data source ${dataSource.name}")
            logger.debug(s"Version ${activeVersion.name} already exists for job: $jobId with name: ${vi.versionName}.")
            Future.successful(vi)
          }).getOrElse({
            logger.debug(s"Version ${activeVersion.name} doesn't exist or is not accessible by user in data source" +
              s" ${dataSource.name}.  Creating new version ...")
            createVersion(url, token).map(vi => {
              logger.debug(s"Created version for job: $jobId on data source ${dataSource.name} with name:" +
                s" ${vi.versionName}. This version replaces version ${activeVersion.name}.")
              vi
            })
          }).map(vi => Some(activeVersion.copy(name = vi.versionName, versionId = stripCurlyBraces(vi.versionGuid))))
        })
      })
    }

    /**
      * Creates a new version on a portal item
      *
      * @param dataSource the data source on which this version should be created
      * @param token the credentials for the request
      * @return a future that eventually will contains the list of valid versions
      */
    def createNewVersionFromPortalItem(dataSource: DataSource, token: String): Future[Some[ActiveVersion]] = {
      val itemId = stringUtils.getItemId(dataSource.url).getOrElse(
        throw InvalidArgumentException(s"Unable to determine itemId for ${dataSource.url}"))

      // A missing private URL or URL throws inside the future, so it surfaces through the recover
      // in createVersions.
      for (
        dataSourcePortalItem <- contentClient.getItem(itemId, token);
        _ = logger.trace(s"Got data source item $dataSourcePortalItem");
        portalItemPrivateUrl = dataSourcePortalItem.privateUrl.getOrElse(throw PortalException(s"Data source item ${
          dataSource.url} does not contain private URL parameter"));
        portalItemUrl = dataSourcePortalItem.url.getOrElse(throw PortalException(s"Data source item ${dataSource.url} does" +
          s" not contain URL parameter"));
        versionInfo <- createVersion(portalItemPrivateUrl, token)
      ) yield {
        logger.debug(s"Created version for job: $jobId on data source ${dataSource.name} with name:" +
          s" ${versionInfo.versionName}")
        Some(ActiveVersion(versionInfo.versionName, portalItemUrl, Some(portalItemPrivateUrl), dataSourcePortalItem.id,
          stripCurlyBraces(versionInfo.versionGuid)))
      }
    }

    // Sequencing a Set gives a Set of results, so equal values collapse. Several failed data
    // sources yield a single None.
    Future.sequence(
      dataSources.map { dataSource: DataSource =>
        val token = info.orgInfo.token
        val versionName = jobName

        // Try to find the version in the current list of versions for this job
        val activeVersion = findActiveVersion(versionName, activeVersions, dataSource)

        if (activeVersion.isDefined) {
          logger.debug(s"Job $jobId - found version ${activeVersion.get.name} for data source ${dataSource
            .name} in the job. Verifying if still a valid version...")
          // Each data source recovers to None on failure, so one failing source does not fail the
          // whole sequence.
          createVersionIfNotValid(activeVersion.get, dataSource, token).recover { case e =>
            logger.warn(s"Failed to verify or create version on ${dataSource.name} for job $jobId with error message: " +
              s"${e.getMessage}")
            logger.debug("Error details: ", e)
            None
          }
        } else {
          logger.debug(s"Job $jobId - no version $versionName for data source ${dataSource.name} in the job. Creating" +
            s" version...")
          Try(createNewVersionFromPortalItem(dataSource, token)).tryToFuture.recover { case e =>
            logger.warn(s"Failed to create version $jobName on data source ${dataSource.name} for job $jobId with error" +
              s" message: ${e.getMessage}")
            logger.debug("Error details: ", e)
            None
          }
        }
      }
    )
  }

  /**
    * Calls the API to start an edit session for reading.
    *
    * @param versionId the ID of the version to read
    * @param token the credentials to use for calling the portal
    * @return a future that upon completion will contain the session ID as a string
    */
  private def startReading(url: String, versionId: String, token: String): Future[String] = {
    // The session ID is a random UUID in braces. The same ID must be passed to deleteVersion and
    // stopReading for the same session.
    val sessionId = s"{${UUID.randomUUID.toString}}"
    val data = Map("f" -> Seq("json"), "sessionID" -> Seq(sessionId), "token" -> Seq(token))

    ws.url(getUrl(url, s"versions/$versionId/startReading")).map(client => {
      // The token is removed from the logged parameters.
      logger.trace(s"Posting ${data - "token"} to $client")
      client
    }).flatMap(client => {
      client.post(data).map(results => {
        // The call is made only for its check; the parsed JSON is discarded and the generated
        // session ID is returned.
        results.getPortalCheckedJson

        sessionId
      })
    })
  }

  /**
    * Deletes the given version.
    *
    * @param versionName the name of the version to delete
    * @param sessionId the ID of the current edit session
    * @param token the credentials to use for calling the portal
    * @return a future that upon completion with a boolean indicating whether the version was deleted
    */
  private def deleteVersion(url: String, versionName: String, sessionId: String, token: String) = {
    val data = Map("f" -> Seq("json"), "sessionID" -> Seq(sessionId), "versionName" -> Seq(versionName),
      "token" -> Seq(token))

    ws.url(getUrl(url, s"delete")).map(client => {
      logger.trace(s"Posting ${data - "token"} to $client")
      client
    }).flatMap(client => {
      client.post(data).map(results => {
        val json = results.getPortalCheckedJson
        (json\"success").asOpt[Boolean].getOrElse(false)
      })
    })
  }

  /**
    * Stops reading from the given version
    *
    * @param versionId the version from which to stop reading
    * @param sessionId the ID of the current session
    * @param token the credentials to use for calling the portal
    * @return a future that upon completion will contains Done
    */
  private def stopReading(url: String, versionId: String, sessionId: String, token: String): Future[Done] = {
    ws.url(getUrl(url, s"versions/$versionId/stopReading")).flatMap(_.post(Map(
      "f" -> Seq("json"),
      "sessionID" -> Seq(sessionId),
      "saveEdits" -> Seq("false"),
      "token" -> Seq(token))).map(results => {
        results.getPortalCheckedJson

        Done
    }))
  }

  /**
    * Deletes the list of versions
    *
    * @param versions the list of versions to delete
    * @return a future with a list of booleans indicating if the version was deleted
    */
  def deleteVersions(versions: Seq[ActiveVersion], t: String): Future[Seq[Boolean]] = {
    val results = for (ver <- versions) yield {
      val url = ver.privateUrl.getOrElse(ver.url)
      logger.debug(s"Deleting version ${ver.name} from $url")
      // Start an edit session before deleting the version
      val result = portalTokenHelper.getFederatedServerToken(url, t).flatMap(token => {
        for (
          sessionId <- startReading(url, ver.versionId, token);
          _ = logger.trace(s"Started reading with sessionId $sessionId");
          deleted <- deleteVersion(url, ver.name, sessionId, token).recover { case e: Throwable =>
            logger.error(s"Failed to delete version ${ver.name} from ${ver.url}");
            logger.debug(s"Failed to delete versions", e);
            false
          };
          _ <- if (!deleted) stopReading(url, ver.versionId, sessionId, token).recover { case _: Throwable => Done } else Future.successful(Done)
        ) yield deleted
      })

      // Any failure for one version, including token lookup or startReading, becomes false and
      // does not fail the other deletions.
      result.recover{case e: Throwable =>
        logger.error(s"Failed to delete version ${ver.name} from $url");
        logger.debug(s"Failed to delete versions", e);
        false
      }
    }

    // The results are in the same order as the given versions.
    Future.sequence(results)
  }
}
