package esri.workflow.models.portal

import javax.inject.Inject

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import esri.workflow.WorkflowConstants
import esri.workflow.exceptions.{InvalidArgumentException, InvalidTokenException, PortalException}
import esri.workflow.models.rest.Group
import esri.workflow.utils.JsonHelpers._
import esri.workflow.utils.arcgisClient.ArcGISClient
import esri.workflow.utils.{PortalTokenHelper, WMXStringUtils}
import org.apache.commons.lang3.StringUtils
import play.api.Logger
import play.api.cache.AsyncCacheApi
import play.api.libs.json._

import scala.annotation.tailrec
import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}

/**
  * Handles interfacing with the portal
  */
class PortalClient @Inject() (ws: ArcGISClient, cache: AsyncCacheApi, stringUtils: WMXStringUtils, portalUrlProvider: PortalUrlProvider, portalTokenHelper: PortalTokenHelper,
                              implicit val ec: ExecutionContext) extends Organization with UserStore {
  /**
   * This is the page size for group and user listings. userList requests fixed pages of 50
   * instead.
   */
  private val numToGet: Int = 100
  implicit private val logger: Logger = Logger(this.getClass)
  private val HTMLPattern = """(.*html.*)""".r

  /**
    * Handle a portal error. Determines if it's valid error json and handles it as such
    * If it can, attempts to throw a handled error type. Otherwise, throws a PortalException
    * @param json Body (presumably json) of the error response
    * @param errs Stringified version of the original parse error
    * @return Nothing! But will throw something.
    */
  private def handleError(json: JsValue, errs: => String): Nothing = {
    // errs is by-name, so the parse errors are only stringified when debug logging is on or the
    // fallback message is built.
    logger.debug(s"Handling portal error $errs")
    (json \ "error" \ "message").validate[String] match {
      case JsSuccess(err, _) =>
        throw PortalException(err)
      case JsError(_) =>
        // TODO - Maybe have this specify unhandled in the return
        throw PortalException(s"Unexpected error. Original parse error - $errs")
    }
  }

  /**
    * Checks that the portal is available. If not, it will throw an error
    * @param resp Presumably json response
    * @return Json representation of the response
    */
  // TODO - try handling this with an implicit conversion
  private def checkPortalAvailability(resp: play.api.libs.ws.WSResponse): JsValue = {
    resp.contentType match {
      // The regex must match the whole content type, so anything containing "html" (such as
      // "text/html; charset=utf-8") is treated as the portal being down. JSON is only parsed
      // otherwise.
      case HTMLPattern(_) => throw PortalException(message = "Portal Not Available or License Missing")
      case _ => resp.json
    }
  }

  /**
    * Gets information on the portal, including the name of the user represented by the token (if it is a user token)
    * @param token Arcgis token
    * @return Information on the portal
    */
  override def getPortalInfo(token: String): Future[OrgInfo] =
    // The raw token is the cache key, so each token keeps its own OrgInfo for 10 minutes. Within
    // that window the portal is not called again, even if the token stops being valid.
    cache.getOrElseUpdate[OrgInfo](token, 10.minutes) {
      logger.trace("Getting portal info for token")
      if(token == null)
        throw InvalidTokenException("Invalid Token.")

      logger.trace(s"Portal info cache miss (expired or non-existent)")
      for {
        portalUrl <- portalUrlProvider.getPortalUrl
        serverKey = portalTokenHelper.getPortalSecretKey
        client <- ws.url(s"$portalUrl/sharing/rest/portals/self/")
        portalsSelf <- client
          .withQueryStringParameters("f" -> "json", "token" -> token)
          .withHttpHeaders("serverKey" -> serverKey)
          .get()
        _ = logger.trace(s"$client response: ${portalsSelf.body}")
        json = checkPortalAvailability(portalsSelf)
        // An "error" object that parses as PortalError fails the future. When it is absent or does
        // not parse, the empty case lets the response go on to be read as OrgInfo.
        _ = (json \ "error").validate[PortalError] match {
          case JsSuccess(PortalError(code, _, message), _) =>
            // Only the invalid-token error code becomes InvalidTokenException. Every other portal
            // error code becomes PortalException.
            if (code == WorkflowConstants.PortalValues.invalidTokenErrorCode) {
              throw InvalidTokenException(message)
            } else {
              throw PortalException(message)
            }
          case JsError(_) =>
        }
        portalInfo = json.as[OrgInfo]
        // Passing true with no username requests community/self with license type extensions. The
        // user found there replaces the one parsed from portals/self.
        userOption <- getUserImpl(None, token, true)
        // A missing user is thrown inside the for-comprehension, so it fails the returned future
        // instead of yielding None.
        user = userOption.getOrElse(throw PortalException(s"Portal does not contain user ${portalInfo.user.username}"))
        _ = logger.trace("Got portal, associating token with it")
      } yield portalInfo.copy(user = user, portalUrl = portalUrl, token = token)
    }

  /**
    * Get the user for the given token
    *
    * @param token Arcgis token
    * @param userName user to retrieve information for
    * @return Information on the user
    */
  override def getUser(userName: String, token: String): Future[Option[User]] =
    // A blank argument throws before any future is built, so callers get a thrown exception rather
    // than a failed future.
    if(StringUtils.isBlank(userName)) throw InvalidArgumentException("userName")
    else getUserImpl(Some(userName), token)

  /**
    * Get the user for the given token
    * @param token Arcgis token
    * @return Information on the user
    */
  override def getCurrentUser(token: String): Future[Option[User]] = getUserImpl(None, token)

  /**
    * Implementation for getting user info
    * @param maybeUser Optional username string. If none, uses the current user.
    * @param token Arcgis token
    * @return Information on the user
    */
  private def getUserImpl(maybeUser: Option[String], token: String, getLicenseInfo: Boolean = false): Future[Option[User]] = {
    for {
      portalUrl <- portalUrlProvider.getPortalUrl
      url = maybeUser match {
        case Some(username) => s"$portalUrl/sharing/rest/community/users/$username"
        case _ => s"$portalUrl/sharing/rest/community/self"
      }
      client <- ws.url(url)

      // License extensions are only requested for the current user when getLicenseInfo is set.
      // Lookups by username never add them.
      clientParameters = if(maybeUser.isEmpty && getLicenseInfo) client.addQueryStringParameters("returnUserLicenseTypeExtensions" -> "true") else client
      request = clientParameters
        .addQueryStringParameters("f" -> "json", "token" -> token)
          .withHttpHeaders("serverKey" -> portalTokenHelper.getPortalSecretKey)
      _ = logger.trace(s"Getting user $maybeUser with $request")
      resp <- request.get()
      _ = logger.trace(s"getUser response: ${resp.body}")
      json = checkPortalAvailability(resp)
      user <- json.validate[User] match {
        case JsSuccess(user, _) =>
          logger.debug(s"User ${user.username}'s thumbnail is ${user.thumbnail}")
          Future.successful(user.thumbnail match {
            // A blank thumbnail is dropped to None. Any other value is treated as a file name and
            // prefixed, so "a.png" becomes
            // "$portalUrl/sharing/rest/community/users/<username>/info/a.png".
            case Some(blank) if blank.isBlank => Some(user.copy(thumbnail = None))

            case Some(thumbnail) =>
              // Add the portal url to the thumbnail
              Some(user.copy(thumbnail = Some(s"$portalUrl/sharing/rest/community/users/${user.username}/info/$thumbnail")))

            case None =>
              logger.debug(s"Not modifying user")
              Some(user)
          })
        // handleError always throws, so Future.successful never completes here. The throw fails
        // the surrounding flatMap's future.
        case JsError(err) => Future.successful(handleError(json, err.toString))
      }
    } yield user
  }

  /**
    * Get all groups of the given organization from Portal.
    * Uses recursion to manually page
    *
    * @param token Arcgis token
    * @param orgId users organization id
    * @param startAt where to start
    * @return some groups
    */
  override def getAllGroups(token: String, orgId:String, startAt: Int = 0): Future[Seq[PortalGroup]] = {
    for {
      portalUrl <- portalUrlProvider.getPortalUrl
      client <- ws.url(s"$portalUrl/sharing/rest/community/groups")
      // The orgid clause limits results to the given organization.
      request = client.withQueryStringParameters("f" -> "json", "token" -> token, "start" -> startAt.toString, "num" -> numToGet.toString, "q" -> s"(orgid:$orgId)")
          .withHttpHeaders("serverKey" -> portalTokenHelper.getPortalSecretKey)
      resp <- request.get()
      _ = logger.trace(s"Request is ${request.uri.toString}")
      _ = logger.trace(s"getGroups response: ${resp.body}")
      json = checkPortalAvailability(resp)
      groups <- (json \ "results").validate[Seq[PortalGroup]] match {
        case JsSuccess(groups, _) =>
          // Recursively get all groups, appending the groups you have to each
          (json \ "nextStart").asOpt[Int] match {
            // Paging stops when nextStart is missing, zero or negative. Each page waits for all
            // later pages, then prepends its own, so result order follows portal order.
            case Some(nextStart) if nextStart > 0 =>
              getAllGroups(token = token, orgId=orgId, nextStart).map(groups ++ _)

            case _ => Future.successful(groups)
          }
        case JsError(err) => Future.successful(handleError(json, err.toString))
      }
    } yield groups
  }

  /**
    * Get a list of group ids with this title
    * @param title String title of the group
    * @param token Arcgis token
    * @return String ids of the groups
    */
  private def getGroupIdsByTitle(title: String, owner: String, token: String): Future[Seq[String]] = {
    // Only the first page of up to numToGet matches is read, starting at 0.
    val escapedTitle = title.replace("\\", "\\\\").replace("\"", "\\\"")
    val q = s"""title:"$escapedTitle" AND owner:"$owner""""
    logger.trace(s"Searching for groups by title with q=$q")

    for {
      portalUrl <- portalUrlProvider.getPortalUrl
      request <- ws.url(s"$portalUrl/sharing/rest/community/groups")
        .map(_.withQueryStringParameters("f" -> "json", "token" -> token, "start" -> "0", "num" -> numToGet.toString, "q" -> q)
          .withHttpHeaders("serverKey" -> portalTokenHelper.getPortalSecretKey))
      resp <- request.get()
      json = resp.json.getCheckedJson
      result = (json \ "results").validate[Seq[PortalGroup]]
      groups = result.handleJsError
    } yield groups.map(_.id)
  }

  /**
    * Get the usernames of the members of the given group from Portal.
    * Uses recursion to manually page
    *
    * @param token Arcgis token
    * @param startAt where to start
    * @return usernames in the group
    */
  def getUsersFromGroup(token: String, groupId: String, startAt: Int = 0): Future[Set[String]] = {
    logger.debug(s"Getting users for group $groupId")
    //If portal refuses this call, fail gracefully
    for {
      portalUrl <- portalUrlProvider.getPortalUrl
      client <- ws.url(s"$portalUrl/sharing/rest/community/groups/$groupId/userList")
        .map( _.withQueryStringParameters("f" -> "json", "token" -> token, "start" -> startAt.toString, "num" -> "50")
          .withHttpHeaders("serverKey" -> portalTokenHelper.getPortalSecretKey))
      resp <- client.get()

      _ = logger.trace(s"/groups/$groupId/userList response: ${resp.body}")
      json = checkPortalAvailability(resp)
      ret <- (json \ "users").validate[Set[UserDescription]] match {
        case JsSuccess(users: Set[UserDescription], _) =>
          // Recursively get all users, appending the users you have to each
          val nextStart = (json \ "nextStart").as[Int]
          // Collecting into a Set drops duplicate usernames across pages.
          val userStrs = users.foldLeft(Set.empty[String])((ps: Set[String], r: UserDescription) => ps ++ Set(r.username))
          if(nextStart > 0)
            getUsersFromGroup(token, groupId, nextStart).map(userStrs ++ _)
          else
            Future.successful(userStrs)
        case JsError(err) =>
          (json \ "error" \ "code").asOpt[Int] match {
            // A 403, or messageCode COM_0003, yields an empty set. A group the token may not read
            // then contributes no members instead of failing getWMXUsers.
            case Some(403) =>
              logger.trace(s"Unable to retrieve users from group $groupId") //TODO - remove this entirely?
              Future.successful(Set.empty[String])

            case _ =>
              (json \ "error" \ "messageCode").asOpt[String] match {
                case Some("COM_0003") =>
                  logger.trace(s"Unable to retrieve users from group $groupId. " + (json \ "error" \ "message").asOpt[String].getOrElse(""))
                  Future.successful(Set.empty[String])
                case _ => Future.successful(handleError(json, err.toString))
              }
          }
      }
    } yield ret
  }

  /**
    * Get the usernames of all members of the given groups
    *
    * @return usernames of the members of the groups
    */
  override def getWMXUsers(token: String, groups: Seq[Group]): Future[Set[String]] = {
    // No groups means no requests and an empty set.
    if (groups.size == 0)
      Future.successful(Set[String]())
    else
      getWMXUsersRec(token, groups.toList, Future.successful(Set[String]()))
  }

  /**
   * Recursion only chains futures, so it finishes before any request runs. Groups are then fetched
   * one after another, each waiting for the previous, and the union removes users shared by
   * several groups.
   */
  @tailrec
  final private def getWMXUsersRec(token: String, groups: List[Group], usersRetFuture: Future[Set[String]]): Future[Set[String]] = {
    groups match {
      case Nil => usersRetFuture
      case head :: tail => {
        getWMXUsersRec(token, tail, usersRetFuture.flatMap(usersRet => {
          // Add the members of this group to the users found so far
          getUsersFromGroup(token, head.id).map(users => usersRet ++ users)
        }))
      }
    }
  }

  /**
    * Gets users that are in Portal. If paging is necessary, just leave startAt alone
    * @param token Arcgis token
    * @return A list of users derived from the portal response
    */
  override def getAllUsers(token: String): Future[Seq[User]] = {
    // Any failure on any page discards the pages already fetched and falls back to a one-element
    // (or empty) list holding the current user.
    getAllUsers(token, 0) recoverWith {
      case err =>
        logger.error("Unable to retrieve all users, defaulting to retrieving current user")
        logger.debug("Unable to retrieve all users. Error: ", err)
        getCurrentUser(token).map(_.toSeq)
    }
  }

  def getAllUsers(token: String, startAt: Int): Future[Seq[User]] = {
    for {
      portalUrl <- portalUrlProvider.getPortalUrl
      client <- ws.url(s"$portalUrl/sharing/rest/portals/self/users")
      resp <- client.withQueryStringParameters("f" -> "json", "token" -> token, "start" -> startAt.toString, "num" -> numToGet.toString)
          .withHttpHeaders("serverKey" -> portalTokenHelper.getPortalSecretKey).get()

      _ = logger.trace(s"getUsers response: ${resp.body}")
      json = checkPortalAvailability(resp)
      ret <- (json \ "users").validate[Seq[User]] match {
        case JsSuccess(users: Seq[User], _) =>
          // nextStart must be present. A missing value fails this page and triggers the fallback
          // above.
          val nextStart = (json \ "nextStart").as[Int]
          if (nextStart > 0)
            getAllUsers(token, nextStart).map(users ++ _)
          else {
            Future.successful(users)
          }
        case JsError(err) => Future.successful(handleError(json, err.toString))
      }
    } yield ret
  }

  /**
    * Finds out what type of users they are in a group. Probably only works if the current user is an org admin
    *
    * @param groupId id of a portal group
    * @return which users are org administrators and which are just users
    */
  override def getGroupMembership(groupId: String, token: String): Future[PortalGroupMembership] = {
    // Throws synchronously on a blank id, before any request is made.
    if(StringUtils.isBlank(groupId)) throw InvalidArgumentException("groupId")

    for {
      portalUrl <- portalUrlProvider.getPortalUrl
      client <- ws.url(s"$portalUrl/sharing/rest/community/groups/$groupId/users")
      resp <- client.withQueryStringParameters("f" -> "json", "token" -> token)
          .withHttpHeaders("serverKey" -> portalTokenHelper.getPortalSecretKey).get()

      _ = logger.trace(s"getGroupMembership response: ${resp.body}")
      json = checkPortalAvailability(resp)
      usernames <- json.validate[PortalGroupMembership] match {
        case JsSuccess(x: PortalGroupMembership, _) => Future.successful(x)
        case JsError(err) => Future.successful(handleError(json, err.toString))
      }
    } yield usernames
  }

  /**
    * Determine if a PortalGroup exists with the given id
    *
    * @param groupId id of a portal group
    * @return does it?
    */
  override def groupExists(groupId: String, token: String): Future[Boolean] = {
    if(StringUtils.isBlank(groupId)) throw InvalidArgumentException("groupId")

    for {
      portalUrl <- portalUrlProvider.getPortalUrl
      client <- ws.url(s"$portalUrl/sharing/rest/community/groups/$groupId")
      resp <- client.withQueryStringParameters("f" -> "json", "token" -> token)
          .withHttpHeaders("serverKey" -> portalTokenHelper.getPortalSecretKey).get()
    } yield !(resp.json \ "error").isDefined
  }

  /**
    * Creates a group with this title and owner. If one already exists, returns that group's id
    *
    * @param title String title of the group
    * @param owner String username of the owner
    * @param description Group Description
    * @param tags Tags on the group
    * @param token Arcgis token
    * @return Saved group's id
    */
  override def createGroup(title: String, owner: String, description: Option[String], tags: Seq[String], token: String): Future[Option[String]] = {
    // Throws synchronously on a blank title.
    if(StringUtils.isBlank(title)) throw InvalidArgumentException("title")

    for {
      portalUrl <- portalUrlProvider.getPortalUrl
      existingIds <- getGroupIdsByTitle(title, owner, token)
      // When several groups match, only the first id is reused.
      existingId = existingIds.headOption
      ret <- existingId.map { t =>
          logger.trace(s"Group $title already exists")
          // Add the user to the group
          addUsersToGroup(t, Seq(owner), token) recover {case _ => Seq(owner)} map { failedToAdd =>
            if(failedToAdd.nonEmpty)
              logger.warn(s"Unable to add user $owner to group $title")

            Some(t)
          }

        } getOrElse {
          logger.trace(s"Creating group $title owned by $owner")

          // Groups are always created invitation-only with org access. Description and tags are
          // sent only when given, and tags are comma-joined, e.g. Seq("a", "b") becomes "a,b".
          val data = Map(
            "f" -> Seq("json"),
            "token" -> Seq(token),
            "title" -> Seq(title),
            "isInvitationOnly" -> Seq("true"),
            "access" -> Seq("org")
          ) ++ description.map(description => Seq("description" -> Seq(description))).getOrElse(Seq()) ++
            (if(tags.nonEmpty) Seq("tags" -> Seq(tags.mkString(","))) else Seq())

          for {
            client <- ws.url(s"$portalUrl/sharing/rest/community/createGroup")
            response <- client
              .withHttpHeaders("serverKey" -> portalTokenHelper.getPortalSecretKey)
              .post(data)
            json = checkPortalAvailability(response).getCheckedJson
            // A response without group.id yields None instead of failing.
            itemId = (json \ "group" \ "id").validate[String].asOpt
          } yield itemId
        }
    } yield ret
  }

  /**
    * Add users to a group
    * @param groupId Unique Id of the group to add users to
    * @param users Collection of usernames to add to the group
    * @param token Arcgis token
    * @return Usernames that were not added
    */
  private[portal] def addUsersToGroup(groupId: String, users: Seq[String], token: String): Future[Seq[String]] =
    for {
      portalUrl <- portalUrlProvider.getPortalUrl
      client <- ws.url(s"$portalUrl/sharing/rest/community/groups/$groupId/addUsers")
      data = Map(
        "f" -> Seq("json"),
        "token" -> Seq(token),
        "users" -> Seq(users.mkString(","))
      )
      response <- client
        .withHttpHeaders("serverKey" -> portalTokenHelper.getPortalSecretKey)
        .post(data)
      json = checkPortalAvailability(response).getCheckedJson
      // The portal's notAdded list is returned as-is. An empty result means every user was added.
      users = (json \ "notAdded").validate[Seq[String]].handleJsError
    } yield users

  /**
   * This is the shape of a portal "error" object. messageCode may be absent, but code and message
   * are required for it to parse.
   */
  private case class PortalError(code: Int, messageCode: Option[String], message: String)
  private object PortalError {
    implicit val format: Format[PortalError] = Jsonx.formatCaseClass[PortalError]
  }
}
