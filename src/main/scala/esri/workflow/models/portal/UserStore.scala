package esri.workflow.models.portal

import com.google.inject.ImplementedBy
import esri.workflow.models.rest.Group

import scala.concurrent.Future

/**
 * Queries for Portal user information
 */
@ImplementedBy(classOf[PortalClient])
trait UserStore {
  /**
   * Create a Portal group
   */
  def createGroup(title: String, owner: String, description: Option[String], tags: Seq[String], token: String): Future[Option[String]]

  /**
   * Checks Portal to ensure that the given group exists. This would be an unneccesary call to Portal for Web Tier Security,
   * but for OAuth/PKI it can be useful to ensure that the privileges that come from group membership are still valid
   *
   * @param groupId The group id
   * @param token The token to make the Portal request
   * @return True if the group exists in Portal
   */
  def groupExists(groupId: String, token: String): Future[Boolean] = Future.successful(true)

  /**
   * The subset of Portal groups that are workflow manager groups
   *
   * @param token The token to use
   * @param orgId The org id
   * @return Groups that have a property 'isWorkflowManagerGroup: true'
   */
  def getAllGroups(token: String, orgId: String, startAt: Int = 0): Future[Seq[PortalGroup]]

  /**
   * Get the membership (user names) for a Portal group
   *
   * @param groupId The group id
   * @param token The Portal token
   * @return Future group membership
   */
  def getGroupMembership(groupId: String, token: String): Future[PortalGroupMembership]

  /**
   * Gets the set of all users in the given portal
   *
   * @param token The token to make the Portal request
   * @return A Future sequence of Users
   */
  def getAllUsers(token: String): Future[Seq[User]]

  /**
   * Get the subset of the given groups' members who are workflow manager users (have the role assigned)
   *
   * @param groups The Portal groups
   * @param token The token for Portal requests
   * @return A Future set of user names
   */
  def getWMXUsers(token: String, groups: Seq[Group]): Future[Set[String]]

  /**
   * Get the definition or 'profile' of the given user
   *
   * @param userName The user name
   * @param token The Portal token
   * @return An Option or the User object (Future)
   */
  def getUser(userName: String, token: String): Future[Option[User]]

  /**
   * Get the user object associated with the given token. Used for OAuth
   *
   * @param token The Portal token
   * @return A Future optional User object
   */
  def getCurrentUser(token: String): Future[Option[User]]
}
