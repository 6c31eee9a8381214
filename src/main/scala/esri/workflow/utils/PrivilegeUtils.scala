/*
 * Works out which privileges the user behind a request holds and checks requested privileges
 * against them. getPrivileges uses the request token to get portal info, loads that username from
 * the user store, turns the user's portal groups into Group values and asks the config database
 * for roles of those groups, through the view or no-view query. The privileges of all roles are
 * merged into one set. The check methods test every, any or each requested privilege against that
 * set.
 */
package esri.workflow.utils

import javax.inject.{Inject, Singleton}

import esri.workflow.da.Database
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.exceptions.MissingConfigItemException
import esri.workflow.models.portal.{Organization, User, UserStore}
import esri.workflow.models.rest.Group

import scala.collection.immutable.HashSet
import scala.concurrent.{ExecutionContext, Future}

@Singleton
case class PrivilegeUtils @Inject()(implicit org: Organization, userStore: UserStore, database: Database,
                                    ec: ExecutionContext) {

  def checkPrivileges(ctx: RequestContext, privileges: Seq[String]): Future[Boolean] =
    // forall on an empty privilege list yields true, so asking for nothing always passes.
    getPrivileges()(ctx).map(userPrivileges => privileges.forall(userPrivileges.contains))

  def checkPrivilegesNoView(ctx: RequestContext, privileges: Seq[String]): Future[Boolean] =
    getPrivileges(useView = false)(ctx).map(userPrivileges => privileges.forall(userPrivileges.contains))

  def checkPrivilegesMatchAny(ctx: RequestContext, privileges: Seq[String]): Future[Boolean] =
    // exists on an empty list yields false, unlike checkPrivileges.
    getPrivileges()(ctx).map(userPrivileges => privileges.exists(userPrivileges.contains))

  /**
   * Uses the given user as is, skipping the portal and user store lookups, and always queries
   * roles through the view.
   */
  def checkPrivilegesMatchAny(ctx: RequestContext, user: User, privileges: Seq[String]): Future[Boolean] =
    getPrivilegesFromUser(user, useView = true)(ctx).map(userPrivileges => privileges.exists(userPrivileges.contains))

  def checkPrivilegesMap(ctx: RequestContext, privileges: Seq[String]): Future[Map[String, Boolean]] =
    // Repeated names in privileges collapse to one map entry.
    getPrivileges()(ctx).map(userPrivileges => privileges.map(priv => priv -> userPrivileges.contains(priv)).toMap)

  private def getPrivilegesFromUser(user: User, useView: Boolean)(implicit ctx: RequestContext): Future[HashSet[String]] = {
    // A user with no groups gives an empty group list, and so an empty privilege set from the
    // roles that come back.
    val usersGroups: Seq[Group] = user.groups.getOrElse(Seq()).map(portalGroup => Group(portalGroup.id, portalGroup.title))
    val results = if (useView) database.configDB.getRolesForGroups(usersGroups)
    else database.configDB.getRolesForGroupsNoView(usersGroups)
    // Unions the privileges of every role; a privilege granted by several roles appears once.
    results.map(roles => roles.foldLeft(HashSet.empty[String])((ps, r) => ps ++ r.privileges))
  }

  def getPrivileges(useView: Boolean = true)(implicit ctx: RequestContext): Future[HashSet[String]] = {
    org.getPortalInfo(ctx.token).flatMap { orgInfo =>
      for {
        userOpt: Option[User] <- userStore.getUser(orgInfo.user.username, ctx.token)
        // Throwing inside the comprehension fails the returned Future rather than the caller's
        // thread.
        user: User = userOpt getOrElse (throw MissingConfigItemException(s"Could not get current user: ${orgInfo.user.username}"))
        userPrivileges <- getPrivilegesFromUser(user, useView)
      } yield userPrivileges
    }
  }
}
