/*
 * Builds the lists of workflow users and groups that the current user sees, with each entry marked
 * assignable according to that user's job-assignment privileges. The groups named by the roles in
 * the config database decide who counts as a workflow user. getAllWorkflowUsers and getAllGroups
 * load those base lists, and getWorkflowUsers and getWorkflowGroups add the current user and their
 * privileges to set the flags. Every step is chained in Futures on the injected execution context,
 * and a current user who cannot be fetched fails the Future with MissingConfigItemException.
 */
package esri.workflow.utils

import esri.workflow.WorkflowConstants.Privileges
import esri.workflow.WorkflowConstants.Privileges.Privilege
import esri.workflow.da.Database
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.exceptions.MissingConfigItemException
import esri.workflow.models.da.DataStoreRoleDeprecated
import esri.workflow.models.portal._
import esri.workflow.models.rest
import javax.inject.Inject
import play.api.Logger
import scala.concurrent.{ExecutionContext, Future}

case class UsersUtils @Inject()(org: Organization, userStore: UserStore, database: Database, privilegeUtils: PrivilegeUtils,
                                implicit val ec: ExecutionContext) {
  private val logger = Logger(this.getClass)

  /**
   * The outer Option picks the source: Some(x) uses x even when x is None, so Some(None) clears
   * the thumbnail, while None keeps user.thumbnail.
   */
  private def makeUserDescription(user: User, orgInfo: OrgInfo, thumbnail: Option[Option[String]] = None): UserDescription = {
    val t = if (thumbnail.isDefined) thumbnail.get else user.thumbnail
    UserDescription(user.username, user.fullName, user.firstName, user.lastName, user.email, t)
  }

  /** Gets all users belonging to the groups of the configured roles
    *
    * @param orgInfo The organization information
    * @return A sequence of [[UserDescription]] objects
    **/
  def getAllWorkflowUsers(ctx: RequestContext, orgInfo: OrgInfo): Future[Seq[UserDescription]] = {
    for {
      roles <- database.configDB.getAllRoles(ctx)
      // Merges the groups of every role into one Set, so a group shared by several roles is kept
      // once.
      groups = roles.foldLeft[Set[rest.Group]](Set())((ps, r) => ps.union(r.groups.map(g => rest.Group(g.groupId, g.groupName)).toSet[rest.Group]))

      // get all usernames in wmx groups
      userStrs <- userStore.getWMXUsers(ctx.token, groups.toSeq)
      // The full user list turns the matched usernames into complete user records; a username with
      // no matching record is dropped.
      allUsers <- userStore.getAllUsers(ctx.token)

      // get the corresponding users
      users = allUsers.filter(u => userStrs.contains(u.username)).map(user => {
        // A missing or blank thumbnail becomes None; otherwise it is a relative path, e.g. user
        // ann with a.png gives sharing/rest/community/users/ann/info/a.png. It is wrapped in Some
        // so it overrides the stored thumbnail.
        val thumb = if (user.thumbnail.isDefined && !user.thumbnail.get.isBlank) Some(s"sharing/rest/community/users/${user.username}/info/${user.thumbnail.get}") else None
        makeUserDescription(user, orgInfo, Some(thumb))
      })
    } yield users
  }

  /** Gets all workflow users, marked as assignable according to the current user's privileges
    *
    * @param orgInfo The organization information
    * @return A sequence of [[UserDescription]] objects
    **/
  def getWorkflowUsers(ctx: RequestContext)(orgInfo: OrgInfo): Future[Seq[UserDescription]] = {
    for {
    // get the current user in order to get their groups
      userOpt: Option[User] <- userStore.getUser(orgInfo.user.username, ctx.token)
      // Throwing inside the for-comprehension fails the returned Future rather than escaping the
      // method.
      user = userOpt.getOrElse(throw MissingConfigItemException(s"Could not get current user: ${orgInfo.user.username}"))
      // The privileges are tested below in fixed precedence: JobAssignAny, then JobAssignGroup,
      // then JobAssignIndividual.
      privileges: Map[Privilege, Boolean] <- privilegeUtils.checkPrivilegesMap(ctx, Seq(Privileges.JobAssignAny, Privileges.JobAssignIndividual, Privileges.JobAssignGroup))
      _ = logger.trace(s"GetAssignableUsers: User ${user.username} has job assignment privileges: ${privileges.mkString(",")}")
      allUsers <- getAllWorkflowUsers(ctx, orgInfo)
      assignableUsers: Seq[UserDescription] <- {
        // Only the first privilege that matches applies, so a user with both group and individual
        // privileges gets the group rule.
        if (privileges.getOrElse(Privileges.JobAssignAny, default = false)) {
          logger.trace(s"GetAssignableUsers: User ${user.username} has ${Privileges.JobAssignAny} privilege")
          Future.successful(allUsers.map(_.copy(assignable = true)))
        }
        else if (privileges.getOrElse(Privileges.JobAssignGroup, default = false)) {
          logger.trace(s"GetAssignableUsers: User ${user.username} has ${Privileges.JobAssignGroup} privilege")
          // Takes the current user's own groups; if the user has no groups listed, the list is
          // empty and no user is marked assignable.
          val usersGroups = user.groups.getOrElse(Seq.empty[PortalGroup]).map(pg => rest.Group(pg.id, pg.title))
          // Makes a second lookup of workflow usernames, limited to the current user's groups;
          // only those users become assignable.
          userStore.getWMXUsers(ctx.token, usersGroups).map(assignableUsernames => {
            allUsers.map(u => u.copy(assignable = assignableUsernames.contains(u.username)))
          })
        }
        else if (privileges.getOrElse(Privileges.JobAssignIndividual, default = false)) {
          logger.trace(s"GetAssignableUsers: User ${user.username} has ${Privileges.JobAssignIndividual} privilege")
          // Only the current user is assignable, matched by usernameEquals rather than plain
          // string equality.
          Future.successful(allUsers.map(u => u.copy(assignable = user.usernameEquals(u.username))))
        }
        else {
          logger.trace(s"GetAssignableUsers: User ${user.username} does not have ${Privileges.JobAssignAny},${Privileges.JobAssignGroup}, or ${Privileges.JobAssignIndividual} privileges")
          // Without any assignment privilege, the users are returned with no assignable flag set
          // here.
          Future.successful(allUsers)
        }
      }
    } yield assignableUsers
  }

  /** Gets all workflow groups
    *
    * @param orgInfo The organization information
    * @return A sequence of [[rest.Group]]
    **/
  def getWorkflowGroups(ctx: RequestContext)(orgInfo: OrgInfo): Future[Seq[rest.Group]] = {
    for {
    // get the current user in order to get their groups
      userOpt: Option[User] <- userStore.getUser(orgInfo.user.username, ctx.token)
      user = userOpt.getOrElse(throw MissingConfigItemException(s"Could not get current user: ${orgInfo.user.username}"))
      // Group ids are kept in a Set for the membership checks further down.
      usersGroups = user.groups.getOrElse(Seq.empty[PortalGroup]).map(pg => pg.id).toSet
      _ = logger.trace(s"User ${user.username} has groups: ${usersGroups.mkString(",")}")
      allGroups <- getAllGroups(ctx, orgInfo.orgId)

      // get the user's privileges
      privileges: Map[Privilege,Boolean] <- privilegeUtils.checkPrivilegesMap(ctx, Seq(Privileges.JobAssignAny, Privileges.JobAssignIndividual, Privileges.JobAssignGroup))
      _ = logger.trace(s"User ${user.username} has job assignment privileges: ${privileges.mkString(",")}")

      // the user's level of privilege determines what groups are returned
      assignableGroups =
      if (privileges.getOrElse(Privileges.JobAssignAny, default = false)) {
        logger.trace(s"GetAssignableGroups: User ${user.username} has ${Privileges.JobAssignAny} privilege")
        allGroups.map(g => g.copy(isAssignable = true))
      }
      else if (privileges.getOrElse(Privileges.JobAssignGroup, default = false) || privileges.getOrElse(Privileges.JobAssignIndividual, default = false)) {
        logger.trace(s"GetAssignableGroups: User ${user.username} does not have ${Privileges.JobAssignAny} privilege")
        allGroups.map(g => g.copy(isAssignable = usersGroups.contains(g.id)))
      }
      else {
        logger.trace(s"GetAssignableGroups: User ${user.username} does not have ${Privileges.JobAssignAny},${Privileges.JobAssignGroup}, or ${Privileges.JobAssignIndividual} privileges")
        // Groups are returned as getAllGroups built them, with no assignable flag set here.
        allGroups
      }
    } yield assignableGroups
  }

  /**
   * Returns the portal groups that at least one role in the config database refers to, using the
   * portal id and title.
   */
  def getAllGroups(ctx: RequestContext, orgId: String): Future[Seq[rest.Group]] = {
    val db = database.configDB
    for {
      portalGroups: Seq[PortalGroup] <- userStore.getAllGroups(ctx.token, orgId)
      _ = logger.trace(s"Retrieved ${portalGroups.size} groups from portal")
      roles: Seq[DataStoreRoleDeprecated] <- db.getAllRoles(ctx)
    } yield {
      // all groups from the portal
      val groups = portalGroups.map(pg => rest.Group(pg.id, pg.title))

      // get a distinct set of groups with a role
      val groupsWithRole = roles.foldLeft[Set[rest.Group]](Set())((ps, r) => {
        ps.union(r.groups.map(g => rest.Group(g.groupId, g.groupName)).toSet[rest.Group])
      })
      logger.trace(s"Retrieved ${groupsWithRole.size} groups with a role from the data store")

      // filter to groups having a role
      groups.toSet.filter(group => groupsWithRole.exists(_.id == group.id)).toSeq
    }
  }
}
