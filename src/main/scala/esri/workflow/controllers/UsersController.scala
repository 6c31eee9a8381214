/*
 * Serves HTTP endpoints that report a user's groups, roles and privileges, list workflow users and
 * groups, and read or change role and group-role settings. Every endpoint first runs
 * AuthorizedAction with the query token and item id. The request's orgInfo token and the item id
 * then form the RequestContext passed to the config database. Portal users, groups and memberships
 * come from UserStore, while role definitions and group-role links come from database.configDB.
 * The endpoints that change or delete roles or groups also chain PrivilegedAction for the advanced
 * admin privilege and RestrictedUTAction at level 2.
 */
package esri.workflow.controllers

import javax.inject.Inject

import akka.stream.Materializer
import esri.workflow.WorkflowConstants._
import esri.workflow.da.Database
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.exceptions.MissingConfigItemException
import esri.workflow.models.da.DataStoreRole
import esri.workflow.models.portal._
import esri.workflow.models.rest
import esri.workflow.models.{rest => restModels}
import esri.workflow.models.rest.{GroupRoleMembershipChanges, Role, User}
import esri.workflow.utils.JsonHelpers._
import esri.workflow.utils.{ActionFactory, UsersUtils}
import play.api.Logger
import play.api.libs.json._
import play.api.mvc.{ControllerComponents, InjectedController}

import scala.concurrent.{ExecutionContext, Future}

/**
  * Provides end points for user operations
  */
class UsersController @Inject()
(userStore: UserStore, database: Database, actionFactory: ActionFactory, usersUtils: UsersUtils)
(implicit
 val ec: ExecutionContext,
 val mat: Materializer
) extends InjectedController {

  lazy val cc: ControllerComponents = controllerComponents

  private val logger: Logger = Logger(this.getClass)

  import actionFactory.{AuthorizedAction, PrivilegedAction, RestrictedUTAction}

  /**
   * Builds the REST user in one chain: fetch the portal user, resolve its groups, look up roles
   * for those groups, then merge their privileges. A missing user still produces an Ok response,
   * with placeholder names and no groups.
   */
  def getUser(username: String, itemId: String, qToken: Option[String]) = {
    AuthorizedAction(qToken, itemId).async { request =>
      for {
        // A user record whose username is null counts as not found, so it falls through to the
        // Unknown User branch below.
        portalUser <- userStore.getUser(username, request.orgInfo.token).map(_.filter(u => u.username != null))
        portalGroups <- portalUser match {
          // Groups embedded in the user record are used when present and non-empty. Otherwise
          // every org group is scanned by findGroupsForUser, which costs one membership call per
          // group the user does not own.
          case Some(u) if u.groups.fold(false)(_.nonEmpty) => Future.successful(u.groups.get)
          case Some(u) => findGroupsForUser(u.username)(request.orgInfo, request.orgInfo.token)
          case None => Future.successful(Seq())
        }
        groups = portalGroups.map(g => rest.Group(g.id, g.title))
        // Ownership is matched against the requested username, not the username in the returned
        // record.
        ownsGroups = portalGroups.filter(_.owner == username).map(g => rest.Group(g.id, g.title))
        roles <- database.configDB.getRolesForGroups(groups)(RequestContext(request.orgInfo.token, itemId))
        roleNames = roles.map(_.roleName)
        // Privileges are the union across all roles, so a privilege granted by two roles appears
        // once. For example, roles with [a,b] and [b,c] give a, b, c, in Set iteration order.
        privileges = roles.foldLeft(Set[String]())((ps, r) => ps union r.privileges.toSet).toSeq
      } yield {
        val restUser: restModels.User = portalUser match {
          case Some(u) =>
            User(u.username, u.fullName, u.firstName, u.lastName, u.email, groups.map(_.id), Some(ownsGroups.map(_.id)),
              Some(roleNames), Some(privileges), u.thumbnail)
          case None =>
            // The placeholder keeps a null username, and its group id lists are empty because no
            // portal groups were resolved.
            User(null, "Unknown User", Some("Unknown"), Some("User"), None, groups.map(_.id), Some(ownsGroups.map(_.id)),
              Some(roleNames), Some(privileges), None)
        }

        Ok(Json.toJson(restUser))
      }
    }
  }

  def getWorkflowUsers(itemId: String, qToken: Option[String]) = AuthorizedAction(qToken, itemId).async { request =>
    for {
      users: Seq[UserDescription] <- usersUtils.getWorkflowUsers(RequestContext(request.orgInfo.token, itemId))(request.orgInfo)
    } yield Ok(Json.obj("users" -> Json.toJson(users)))
  }

  def getAssignableUsers(itemId: String, qToken: Option[String]) = AuthorizedAction(qToken, itemId).async { request =>
    for {
      users: Seq[UserDescription] <- usersUtils.getWorkflowUsers(RequestContext(request.orgInfo.token, itemId))(request.orgInfo)
    } yield {
      // Uses the same source as getWorkflowUsers, narrowed to users flagged as assignable.
      val assignableUsers = users.filter(u => u.isAssignable)

      Ok(Json.obj("users" -> Json.toJson(assignableUsers)))
    }
  }

  def getRoles(itemId: String, qToken: Option[String]) = AuthorizedAction(qToken, itemId).async { request =>
    database.configDB.getRoles(RequestContext(request.orgInfo.token, itemId)).map(roles =>
      Ok(Json.obj("roles" -> Json.toJson(roles.map(DataStoreRole.asRestRole))))
    )
  }

  def updateRole(roleName: String, itemId: String, qToken: Option[String]) =
    (AuthorizedAction(qToken, itemId) andThen PrivilegedAction(Seq(Privileges.AdminAdvanced)) andThen RestrictedUTAction(UserLevel.Level2)).
      async(parse.customJsonParser) { request =>
        val inputRole = request.body.validate[rest.Role].handleJsError
        // The roleName from the path overrides any name in the body, so the URL decides which role
        // is updated.
        val role = Role.asDataStoreRole(inputRole.copy(roleName = Some(roleName)))

        database.configDB.updateRole(role)(RequestContext(request.orgInfo.token, itemId)).map(success =>
          Ok(Json.obj("success" -> success))
        )
    }

  def getRole(roleName: String, itemId: String, qToken: Option[String]) = AuthorizedAction(qToken, itemId).async { request =>
    database.configDB.getRole(roleName)(RequestContext(request.orgInfo.token, itemId)).map(role => Ok(Json.toJson(DataStoreRole.asRestRole(role))))
  }

  def deleteRole(roleName: String, itemId: String, qToken: Option[String]) =
    (AuthorizedAction(qToken, itemId) andThen PrivilegedAction(Seq(Privileges.AdminAdvanced)) andThen RestrictedUTAction(UserLevel.Level2)).async { request =>
      database.configDB.deleteRole(roleName)(RequestContext(request.orgInfo.token, itemId)).map(found => Ok(Json.obj("found" -> found)))
  }

  def getAssignableGroups(itemId: String, qToken: Option[String]) = AuthorizedAction(qToken, itemId).async { request =>
    usersUtils.getWorkflowGroups(RequestContext(request.orgInfo.token, itemId))(request.orgInfo).map { groups =>
      val assignableGroups = groups.filter(g => g.isAssignable)
      Ok(Json.obj("groups" -> Json.toJson(assignableGroups)))
    }
  }

  def getWorkflowGroups(itemId: String, qToken: Option[String]) = AuthorizedAction(qToken, itemId).async { request =>
    usersUtils.getWorkflowGroups(RequestContext(request.orgInfo.token, itemId))(request.orgInfo).map(groups =>
      Ok(Json.obj("groups" -> Json.toJson(groups)))
    )
  }

  /**
   * Returns the org groups the user owns or belongs to, in the order of allGroups. The membership
   * checks run concurrently, and one failed check fails the whole result.
   */
  def findGroupsForUser(username: String)(implicit orgInfo: OrgInfo, token: String): Future[Seq[PortalGroup]] = {
    logger.trace(s"findGroupsForUser: User $username")

    for {
      allGroups <- userStore.getAllGroups(token, orgInfo.orgId)
      inGroups <- Future.sequence(allGroups.map(isUserInGroup(username, _)))
      // Pairs each group with its check result by position, which is valid because Future.sequence
      // keeps the input order.
      userGroups = allGroups.zip(inGroups).filter(_._2).map(_._1)
    } yield userGroups
  }

  /**
   * An owner match returns without a network call. Otherwise the group's membership is fetched and
   * checked by the overload below.
   */
  def isUserInGroup(username: String, group: PortalGroup)(implicit token: String): Future[Boolean] = {
    group.owner match {
      case owner if owner == username => Future.successful(true)
      case _ => userStore.getGroupMembership(group.id, token).map(isUserInGroup(username))
    }
  }

  /**
   * A user is in the group if they are its owner, one of its admins, or one of its users.
   */
  def isUserInGroup(username: String)(membership: PortalGroupMembership): Boolean = {
    membership.owner match {
      case owner if owner == username => true
      case _ => membership.admins.contains(username) || membership.users.contains(username)
    }
  }

  def getGroup(groupId: String, itemId: String, qToken: Option[String]) = AuthorizedAction(qToken, itemId).async { request =>
    for {
      groupExists <- userStore.groupExists(groupId, request.orgInfo.token)
      // Throwing inside the for-comprehension fails the Future with MissingConfigItemException, so
      // the config lookup never runs for an unknown group.
      _ = if (!groupExists) throw MissingConfigItemException(s"Group $groupId does not exist")
      groupRoleMembership <- database.configDB.getGroup(groupId)(RequestContext(request.orgInfo.token, itemId))
    } yield Ok(Json.toJson(groupRoleMembership))
  }

  def updateGroup(groupId: String, itemId: String, qToken: Option[String]) =
    (AuthorizedAction(qToken, itemId) andThen PrivilegedAction(Seq(Privileges.AdminAdvanced)) andThen RestrictedUTAction(UserLevel.Level2)).
      async(parse.customJsonParser) { request =>
        // The body is parsed as GroupRoleMembershipChanges before any portal call is made.
        val inputGroup = request.body.validate[GroupRoleMembershipChanges].handleJsError

        for {
          groupExists <- userStore.groupExists(groupId, request.orgInfo.token)
          // This is the same existence guard as in getGroup: updateGroup runs only when the portal
          // reports that the group exists.
          _ = if (!groupExists) throw MissingConfigItemException(s"Group $groupId does not exist")
          success <- database.configDB.updateGroup(groupId, inputGroup)(RequestContext(request.orgInfo.token, itemId))
        } yield Ok(Json.obj("success" -> success))
    }
}
