/*
 * Turns a step's comment text into a JobComment and stores it, for actors that mix this in.
 * getComment enforces the commentRequired and canComment flags. saveComment starts saveCommentImpl
 * and returns the new id at once, and saveCommentImpl stores the comment, looks up the job's
 * template id map, then triggers the AddComment activity.
 */
package esri.workflow.models.steps

import akka.Done
import akka.actor.Actor
import esri.workflow.da.JobsDB
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.models.ActivityManager
import esri.workflow.models.portal.OrgInfo
import esri.workflow.models.rest.{ActivityTypeName, JobComment}
import esri.workflow.utils.WMXStringUtils
import esri.workflow.utils.FutureHelpers.FutureHelpersImplicits
import org.apache.commons.lang3.StringUtils
import play.api.Logger

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

trait StepComments extends Actor {
  def logger: Logger

  def stringUtils: WMXStringUtils

  def jobsDB: JobsDB

  def activityManager: ActivityManager

  private implicit val executionContext: ExecutionContext = context.dispatcher

  protected[this] def getComment(maybeCommentText: Option[String], canComment: Option[Boolean] = None, commentRequired: Option[Boolean] = None,
                                stepExecutionInfo: StepExecutionInfo): Option[JobComment] = {
    val commentText = maybeCommentText.getOrElse("")
    if (commentRequired.getOrElse(false) && StringUtils.isBlank(commentText)) {
      logger.trace(s"Comment required but no comment was supplied")
      sender ! StepErrorMessage(stepExecutionInfo, "InvalidResponse")
      // Callers must handle this throw, because the error reply has already gone to the sender.
      throw new Exception()
    }

    // Example: canComment = Some(true) with text "  " gives None and no warning, while canComment
    // = None with text "ok" logs the warning and gives None.
    if (canComment.getOrElse(false) && StringUtils.isNotBlank(commentText)) {
      Some(JobComment(
        jobId = stepExecutionInfo.jobId,
        comment = commentText,
        commentId = Some(stringUtils.uniqueId()),
        username = Some(stepExecutionInfo.orgInfo.user.username)
      ))
    } else {
      if (StringUtils.isNotBlank(commentText)) {
        logger.warn("Commenting not allowed on step but comment was found. Comment will not be added.")
      }
      None
    }
  }

  protected[this] def saveComment(maybeComment: Option[JobComment], stepExecutionInfo: StepExecutionInfo): Option[String] = maybeComment.flatMap { c =>
    implicit val ctx = RequestContext(stepExecutionInfo.orgInfo.token, stepExecutionInfo.itemId)

    logger.debug(s"Adding comment to job: \n${c}")
    // The id is returned without waiting for the save. A failure, thrown before the Future is
    // returned or inside it, is only logged.
    Try(saveCommentImpl(c, stepExecutionInfo.orgInfo)).tryToFuture
      .failed.foreach(e => logger.error(s"Failed to add comment ${c.commentId} to job ${c.jobId}", e))
    // commentId is already an Option, so the trailing flatten turns Some(Some(id)) into Some(id);
    // with no comment the result is None.
    Some(c.commentId)
  }.flatten

  protected[this] def saveCommentImpl(comment: JobComment, orgInfo: OrgInfo)(implicit ctx: RequestContext): Future[Done] = {
    // Each step waits for the previous one, so a failed insert or lookup skips the activity
    // trigger and fails the Future.
    for {
      _ <- jobsDB.addJobComment(comment)
      map <- jobsDB.getJobTemplateIdMap(Seq(comment.jobId), None)
      _ <- activityManager.triggerActivities(ActivityTypeName.AddComment, map, orgInfo)
    } yield Done
  }

}
