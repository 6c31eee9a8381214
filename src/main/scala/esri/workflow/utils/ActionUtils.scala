/*
 * Holds the request-time checks that the authorized actions rely on. It finds a token in a
 * request, confirms the server license and the user's license type extension, and confirms item
 * access and schema version through calls to the portal and the config database. Item access and
 * schema results are kept in the async cache, so repeat requests within the expiry skip the remote
 * call. Checks report failure by throwing or by failing the returned Future, and either one stops
 * the request.
 */
package esri.workflow.utils

import java.util.Locale

import akka.Done
import esri.workflow.WorkflowConstants
import esri.workflow.da.ConfigDB
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.exceptions.{SchemaUpgradeRequiredException, WorkflowAccessException, WorkflowNotLicensedException}
import esri.workflow.models.portal.{OrgInfo, Organization, PortalContentClient, User, UserLevel}
import javax.inject.{Inject, Singleton}
import play.api.Logger
import play.api.cache.AsyncCacheApi
import play.api.libs.json.{JsDefined, JsLookupResult, JsValue}
import play.api.mvc.{MultipartFormData, _}

import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration._
import scala.language.postfixOps

// $COVERAGE-OFF$
@Singleton
case class ActionUtils @Inject() (
  org: Organization,
  cache: AsyncCacheApi,
  client: PortalContentClient,
  configDB: ConfigDB,
  licensingUtils: LicensingUtils,
  schemaUtils: SchemaUtils,
  implicit val ec: ExecutionContext
) {
  private val logger = Logger(getClass)
  private var isLicensed: Boolean = licensingUtils.isLicensed

  def checkItemAccess(itemId: String, token: String): Future[Done] = {
    // The portal call's failure is turned into a successful Left. Because the Future then
    // succeeds, denials are stored as well as grants, for 10 minutes per item and token pair. For
    // item abc the key is item_sharing_{abc}_ followed by the token.
    val eventuallyAccessCheck = cache.getOrElseUpdate[Either[Throwable, Done]](s"item_sharing_{$itemId}_$token", 10 minutes) {
      logger.debug(s"Determining whether user with token starting with ${token.substring(0, Math.min(token.length, 16))} has access to $itemId")
      client.getItem(itemId, token).map{ _ =>
        logger.trace(s"User has access to $itemId")
        Done
      }.transformWith(t => Future.successful(t.toEither))
    }

    // A cached Left is rethrown, so every cache hit fails the caller's Future the same way the
    // first call did.
    eventuallyAccessCheck.map {
      case Left(e) => throw e
      case Right(_) => Done
    }
  }

  def itemSchemaIsCurrent(itemId: String, token: String, requiredSchema: Seq[Int]): Future[Done] = {
    // The cached flag is true when the schema is out of date. The key depends only on the item, so
    // one token's lookup answers for every user of that item for 24 hours.
    val eventuallyWorkflowItemSchemaIsCurrent: Future[Boolean] = cache.getOrElseUpdate[Boolean](
      WorkflowConstants.SystemSettings.getSchemaVersionCacheKey(itemId),
      24 hours
    ) {
      logger.debug(s"Getting current schema version for $itemId")
      configDB.getSchemaVersion(RequestContext(token, itemId))
        .map { schemaString =>
          val schemaSeq: Seq[Int] = schemaUtils.parseSchemaString(schemaString)
          val isSchemaOutOfDateTemp = schemaUtils.isSchemaOutOfDate(schemaSeq, requiredSchema)
          if (isSchemaOutOfDateTemp) logger.warn(s"Schema for item $itemId has version $schemaString. Version ${requiredSchema.mkString(".")} is required")
          isSchemaOutOfDateTemp
        }
    }

    eventuallyWorkflowItemSchemaIsCurrent.map { isSchemaOutOfDate =>
      if (isSchemaOutOfDate) throw SchemaUpgradeRequiredException("Schema upgrade required")
      else Done
    }
  }

  /**
   * The license test throws directly rather than failing the Future, so the exception escapes
   * before any portal call is made.
   */
  def isAuthorized(token: String): Future[OrgInfo] = {
    // The license is checked on every request.
    if(!licensingUtils.isLicensed) throw WorkflowNotLicensedException(
      "ArcGIS Workflow Manager server is not licensed. Please contact your Administrator"
    )

    for {
      pi <- org.getPortalInfo(token)
      user = pi.user
      _ = logger.trace(s"Checking whether user ${user.username} with user license type extensions ${user.userLicenseTypeExtensions.mkString(", ")} is licensed to use Workflow Manager")
      // Extension names are lowercased before the lookup, so the constant matches only if it is
      // itself in lower case.
      hasUserLicenseTypeExt = user.userLicenseTypeExtensions
        .map(_.toLowerCase(Locale.US)).contains(WorkflowConstants.Licensing.UserLicenseTypeExtName)
      // Throwing inside this mapping step fails the returned Future with the access exception.
      _ = if (!hasUserLicenseTypeExt) throw WorkflowAccessException("Not authorized. This resource requires a user type extension license.")
    } yield pi
  }

  def userHasMinUT(user: User, minLicense: UserLevel): Boolean = user.userLevel.atLeast(minLicense)

  def getTokenFromFormData[A](request: Request[A]): Option[String] = if(request.hasBody) {
    // Multipart data parts are preferred over URL-encoded fields, and any other AnyContent gives
    // an empty map. A token field with no values gives None.
    val data: Map[String, Seq[String]] = request.body match {
      case anyContent: AnyContent =>
        anyContent.asMultipartFormData.map(_.dataParts)
          .orElse(anyContent.asFormUrlEncoded)
          .getOrElse(Map())
      case mFormData: MultipartFormData[_] => mFormData.dataParts
      case formBody: Map[_, _] => formBody.asInstanceOf[Map[String, Seq[String]]]
      case unknownBody => logger.debug(s"Unknown body $unknownBody - can't look for token"); Map()
    }
    logger.trace(s"Looking for token in ${data.keys}")
    data.get("token").flatMap(_.headOption)
  } else { logger.trace("No body"); None }

  def getTokenFromHeaders(headers: Headers): Option[String] = {
    logger.trace(s"Looking for token in headers ${headers.keys}")
    // The Esri header wins whenever it is present, even if it holds no Bearer value, and in that
    // case Authorization is never consulted.
    val value: Option[String] = headers.get("X-Esri-Authorization") orElse headers.get("Authorization")
    logger.trace("Trying to parse token from header")
    // The prefix match is case-sensitive: "Bearer abc" gives abc, while "bearer abc" or a bare
    // token gives None.
    val token = value.flatMap{ header =>
      // Check for Bearer
      if (header.startsWith("Bearer ")) Some(header.substring(7))
      else None
    }
    logger.debug(if(token.isDefined) "Got token from headers" else "No token found in header")
    token
  }

  def getTokenFromBody[A](request: Request[A], path: Seq[String]): Option[String] = {
    logger.trace(s"Looking for token in json body @ $path")

    if (request.hasBody) {
      val maybeJson: Option[JsValue] = request.body match {
        case anyContent: AnyContent =>
          anyContent.asJson
        case jsValue: JsValue =>
          Some(jsValue)
        case unknownBody => logger.debug(s"Unknown body $unknownBody - can't look for token"); None
      }

      maybeJson.flatMap { json =>
        // Walks the path from the root. For the path auth, token over {"auth":{"token":"t"}} the
        // result is t, while a missing node or a non-string value gives None.
        path.foldLeft[JsLookupResult](JsDefined(json)) { (curNode, fragment) =>
          curNode \ fragment
        }.asOpt[String]
      }
    } else { logger.debug("No body"); None }
  }

  /**
   * Returns None when the task id header is absent. A missing run id is reported as Unknown Run.
   */
  def getTaskInfoFromHeaders(headers: Headers): Option[(String, String)] = headers.get("X-Esri-Scheduler-TaskId").map{ taskId =>
    val runId = headers.get("X-Esri-Scheduler-TaskRunId").getOrElse("Unknown Run")
    logger.info(s"Request was made by scheduler run $runId of task $taskId")

    (taskId, runId)
  }
}
// $COVERAGE-ON$
