package esri.workflow.utils

import javax.inject.{Inject, Singleton}

import esri.workflow.WorkflowConstants
import esri.workflow.da.Database
import esri.workflow.da.featureLayer.RequestContext
import play.api.Logger
import play.api.cache.AsyncCacheApi

import scala.concurrent.{ExecutionContext, Future}

@Singleton
class PriorityUtil @Inject()(db: Database, cache: AsyncCacheApi, implicit val ec: ExecutionContext) {
  private val configDB     = db.configDB
  private val priorityField   = WorkflowConstants.Fields.priorityLookupType
  private val logger    = Logger(this.getClass)

  /**
    * @return Returns a sequence of priorities
    */
  def getPriorities(implicit ctx: RequestContext): Future[Seq[Priority]] = {
    logger.trace(s"Retrieving priorities from lookup table")
    // Cached per item with no expiration passed, so edits to the lookup table stay unseen while
    // the entry lives. The cache holds the raw lookups, and the mapping to Priority reruns on each
    // call.
    cache.getOrElseUpdate(PriorityUtil.getPriorityCacheKey(ctx.itemId)) {
      configDB.getLookups(priorityField)
    } map { lookups =>
       lookups.map(lookup => Priority(lookup.lookupName, lookup.value))
    }
  }

  /**
    * Returns the rank of the priority with the provided name.
    * Returns the lowest ranked priority if a match is not found
    *
    * @param priorityName Priority name
    * @return The integer rank for the priority.
    */
  def getRankFromName(priorityName: String)(implicit ctx: RequestContext): Future[Int] = {
    logger.trace(s"Getting priority rank for name: $priorityName")
    getPriorities map { lookups =>
      PriorityUtil.getRankFromName(priorityName, lookups)
    }
  }

  /**
    * Returns the name of the priority with the provided rank.
    * Returns the lowest ranked priority if a match is not found
    *
    * @param priorityRank Priority rank
    * @return The name for the priority.
    */
  def getNameFromRank(priorityRank: Int)(implicit ctx: RequestContext): Future[String] = {
    logger.trace(s"Getting priority name for rank: $priorityRank")
    getPriorities map { lookups =>
      PriorityUtil.getNameFromRank(priorityRank, lookups)
    }
  }
}

object PriorityUtil {
  /**
    * Returns the rank of the priority with the provided name.
    * Returns the lowest ranked priority if a match is not found
    *
    * @param name       Priority name
    * @param priorities Collection of possible lookup vals
    * @return The integer rank for the priority.
    */
  def getRankFromName(name: String, priorities: Seq[Priority]): Int = {
    // The first match wins when names repeat. With no match the smallest rank is returned, e.g.
    // ranks 1 and 3 give 1. An empty sequence makes minBy throw.
    val rank: Option[Int] = priorities.find(_.name == name).map(_.rank)

    // If a rank is not found return the lowest ranked priority
    rank getOrElse priorities.minBy(_.rank).rank
  }

  /**
    * Returns the name of the priority with the provided rank.
    * Returns the lowest ranked priority if a match is not found
    *
    * @param rank       Priority rank
    * @param priorities Collection of possible lookup vals
    * @return The name for the priority.
    */
  def getNameFromRank(rank: Int, priorities: Seq[Priority]): String = {
    // Same rules as getRankFromName: the first match wins when ranks repeat, and a miss returns
    // the name with the smallest rank. minBy throws on an empty sequence.
    val name: Option[String] = priorities.find(_.rank == rank).map(_.name)

    // If a name is not found return the lowest ranked priority
    name getOrElse priorities.minBy(_.rank).name
  }

  /**
   * Item id "abc" gives the key "abc_priority_lookup_type", so each item caches its own lookups.
   */
  def getPriorityCacheKey(itemId: String): String = s"${itemId}_priority_lookup_type"
}
