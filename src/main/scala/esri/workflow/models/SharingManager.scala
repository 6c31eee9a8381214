/*
 * Decides which workflow config items and jobs a user may see, based on group share records for
 * the workflow item in the request context. Share records are read from the config database and
 * grouped into a type, item id, group ids map, which is cached per workflow item under the
 * "_sharing" key; job template ids are cached under "_jobTemplates". Each check first asks
 * PrivilegeUtils whether the user holds any admin privilege, and if so skips filtering. Sharing an
 * item writes to the config database and then removes both cache entries, so the next check
 * rebuilds them.
 */
package esri.workflow.models

import javax.inject.{Inject, Singleton}

import akka.Done
import esri.workflow.WorkflowConstants.Fields._
import esri.workflow.WorkflowConstants.Privileges._
import esri.workflow.da.{ConfigDB, Database, JobsDB}
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.models.da._
import esri.workflow.models.portal.User
import esri.workflow.utils.PrivilegeUtils
import play.api.Logger
import play.api.cache.AsyncCacheApi

import scala.concurrent.{ExecutionContext, Future}

@Singleton
class SharingManager @Inject() (cache: AsyncCacheApi, db: Database, privilegeUtils: PrivilegeUtils)(implicit val ec: ExecutionContext) {
  private val logger: Logger = Logger(this.getClass)
  private val configDB: ConfigDB = db.configDB
  private val jobsDB: JobsDB = db.jobsDB

  def shareWorkflowItem(workflowItemId: String, itemType: ItemType, groupIds: Seq[String])(implicit ctx: RequestContext): Future[Done] = {
    // The cache is cleared only after shareItem succeeds, and the entries removed are those keyed
    // by ctx.itemId.
    configDB.shareItem(workflowItemId, itemType, groupIds, ctx).flatMap(_ => clearCache(ctx.itemId).map(_ => Done))
  }

  /**
   * An item id that is absent here is treated by isShared as visible to every user.
   */
  type SharedItems = Map[ItemType, Map[String, Set[String]]]
  /**
   * The idExtractor lets one routine filter any config type by its id. Admins get configItems back
   * unchanged.
   */
  def filterItems[T](itemType: ItemType, configItems: Seq[T], idExtractor: T => String, user: User)(implicit ctx: RequestContext): Future[Seq[T]] = {
    for {
      isAdmin <- privilegeUtils.checkPrivilegesMatchAny(ctx, user, AdminAny)
      sharedItems <- cache.getOrElseUpdate[SharedItems](getCacheKey(ctx.itemId))(buildCache(ctx))
    } yield {
      if (isAdmin) {
        logger.trace(s"User ${user.username} is an admin so not filtering $itemType")
        configItems
      }
      else {
        logger.trace(s"Filtering $itemType")
        configItems.filter(configItem => {
          val id = idExtractor(configItem)
          isShared(itemType, user, id, sharedItems)
        })
      }
    }
  }

  def filterJobs(ids: Seq[String], user: User)(implicit ctx: RequestContext): Future[Seq[String]] = {
    // Ids are wrapped in single quotes with embedded quotes doubled, e.g. O'Neil becomes
    // 'O''Neil'.
    val quotedIds = ids.map(x => s"'${x.replace("'", "''")}'")
    if (quotedIds.nonEmpty) {
      val baseWhere = s"$jobId in (${quotedIds.mkString(",")})"
      for {
        maybeTemplateWhere <- getJobTemplateWhereClause(user, ctx)
        // With no template clause (admin, or no job template has share records) the ids come back
        // as given without a query. Otherwise the result holds only ids that exist and use an
        // allowed template.
        results <- maybeTemplateWhere.map(templateWhere => {
          val where = s"$baseWhere AND $templateWhere"
          jobsDB.getJobsBasic(where, ctx).map(_.map(_.jobId))
        }).getOrElse(Future.successful(ids))
      } yield {
        results
      }
    }
    else Future.successful(Future.successful(Seq[String]())).flatten
  }

  def validateAccess(itemType: ItemType, id: String, user: User)(implicit ctx: RequestContext): Future[Boolean] = {
    for {
      isAdmin <- privilegeUtils.checkPrivilegesMatchAny(ctx, user, AdminAny)
      sharedItems <- cache.getOrElseUpdate[SharedItems](s"${ctx.itemId}_sharing")(buildCache(ctx))
    } yield {
      if (isAdmin) true
      else isShared(itemType, user, id, sharedItems)
    }
  }

  def validateJobAccess(jobId: String, user: User, ctx: RequestContext): Future[Boolean] = {
    validateJobAccessGetJob(jobId, user, ctx).map(_._1)
  }

  /**
   * Admins get (true, None) without the job being fetched. For others the job is loaded and its
   * template's sharing decides access.
   */
  def validateJobAccessGetJob(jobId: String, user: User, ctx: RequestContext): Future[(Boolean, Option[DataStoreJobBasic])] = {
    for {
      isAdmin <- privilegeUtils.checkPrivilegesMatchAny(ctx, user, AdminAny)
      sharedItems <- cache.getOrElseUpdate[SharedItems](s"${ctx.itemId}_sharing")(buildCache(ctx))
      result <- if (isAdmin) Future.successful(true, None)
        else for {
          job <- jobsDB.getJobBasic(jobId, ctx)
        } yield {
          (isShared(ItemType.JobTemplate, user, job.jobTemplateId, sharedItems), Some(job))
        }
    } yield {
      result
    }
  }

  /**
   * Yields None for admins or when no job template has share records. Otherwise it lists templates
   * shared with one of the user's groups plus every template with no share record: for templates
   * A, B and C, with A shared to g1 and B to g2, a user in g1 gets "in ('A','C')".
   */
  def getJobTemplateWhereClause(user: User, ctx: RequestContext): Future[Option[String]] = {
    for {
      isAdmin <- privilegeUtils.checkPrivilegesMatchAny(ctx, user, AdminAny)
      sharedItems <- cache.getOrElseUpdate[SharedItems](getCacheKey(ctx.itemId))(buildCache(ctx))
      allJobTemplates <- cache.getOrElseUpdate(s"${ctx.itemId}_jobTemplates")(configDB.getJobTemplates(ctx).map(_.map(_.jobTemplateId)))
    } yield {
      if (isAdmin) None
      else {
        val usersGroups = user.groups.map(_.map(_.id)).getOrElse(Seq()).toSet
        val jobTemplateMap = sharedItems.get(ItemType.JobTemplate)
        val maybeWhere = jobTemplateMap.map(sharedList => {
          val sharedWithUser = sharedList.filter { case (_, v) => v.isEmpty || v.intersect(usersGroups).nonEmpty}.keys
          val sharedWithAll = allJobTemplates.toSet -- sharedList.keys
          val list = sharedWithUser ++ sharedWithAll
          // '_' matches no template, so an empty list yields no jobs
          val inClause = if (list.isEmpty) "'_'" else list.map(x => s"'$x'").mkString(",")
          s"$jobTemplateId in ($inClause)"
        })
        logger.trace(s"Job template where clause for $user is $maybeWhere")
        maybeWhere
      }
    }
  }

  /**
   * An item with no share groups is open to all. Otherwise the user needs at least one group in
   * common, so a user with no groups sees only open items.
   */
  private def isShared(itemType: ItemType, user: User, id: String, sharedItems: SharedItems): Boolean = {
    val sharedGroups = sharedItems.get(itemType).flatMap(_.get(id)).getOrElse(Set())
    logger.trace(s"Item $id is shared with $sharedGroups")
    if (sharedGroups.isEmpty) true
    else {
      val usersGroups = user.groups.map(_.map(_.id)).getOrElse(Seq())
      logger.trace(s"User ${user.username} belongs to groups $usersGroups")
      sharedGroups.intersect(usersGroups.toSet).nonEmpty
    }
  }

  private def clearCache(itemId: String): Future[Done] = {
    logger.debug("Clearing sharing cache")
    // Both removals run together; the result fails if either one fails.
    Future.sequence(Seq(cache.remove(getCacheKey(itemId)), cache.remove(s"${itemId}_jobTemplates"))).map(_ => Done)
  }

  private def getCacheKey(itemId: String) = s"${itemId}_sharing"

  private def buildCache(ctx: RequestContext): Future[SharedItems] = {
    configDB.getShareDetails(ctx).map(shareDetails => {
      val groupedByType = shareDetails.groupBy(_.`type`)
      // Records (JobTemplate, A, g1) and (JobTemplate, A, g2) become JobTemplate -> A -> {g1, g2}.
      val result = groupedByType.mapValues(_.groupBy(_.item).mapValues(_.map(_.sharedWith).toSet))
      logger.trace(s"Build shared items cache: $result")
      result
    })
  }
}
