package esri.workflow.models

import akka.Done
import akka.actor.ActorRef
import akka.pattern.ask
import akka.util.Timeout
import esri.workflow.WorkflowConstants.TemplateTypes
import esri.workflow.actors.{EmailMessage, EmailServerResponse, EmailServerResponseState, JobEmailMessage}
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.da.{ConfigDB, JobsDB}
import esri.workflow.exceptions.{InvalidArgumentException, WorkflowException}
import esri.workflow.models.da.DataStoreJob
import esri.workflow.models.da.templates.{DataStoreTemplate, EmailTemplate}
import esri.workflow.models.portal.{OrgInfo, User}
import esri.workflow.models.rest.{Activity, ActivityActionName, ActivityTypeName}
import esri.workflow.utils.FutureHelpers.seqFutures
import esri.workflow.utils.EmailUtils
import javax.inject.{Inject, Named}
import play.api.Logger
import play.api.cache.AsyncCacheApi

import scala.collection.mutable
import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration._
import scala.language.implicitConversions

object ActivityManager {
  /**
   * For example, item "abc" and template "t1" give "activities_abc_t1".
   */
  def getCacheKey(itemId: String, jobTemplateId: String) = s"activities_${itemId}_$jobTemplateId"
}

/**
  * Activity manager handles the dispatching of activities such as e-mails. Activities are looked up by
  * job template and activity type.
  *
  */
class ActivityManager @Inject()(jobsDB: JobsDB, configDB: ConfigDB, cache: AsyncCacheApi, emailUtils: EmailUtils,
                                @Named("emailServerActor") emailServerActor: ActorRef)(implicit val ec: ExecutionContext) {
  private val logger: Logger = Logger(this.getClass)
  implicit private val timeout = Timeout(1 minute)

  implicit private class ErrorHelper(future:Future[Done]) {
    /**
      * Logs and ignores errors arising from job activity.
      */
    def ignoreErrors() : Future[Done] = {
      // Every failure becomes Done, so one failed e-mail does not stop the remaining activities or
      // fail the trigger.
      future recover { case e: Throwable =>
        logger.error("Failed to send activity message", e)
        Done
      }
    }
  }

  def triggerActivities(activityType: ActivityTypeName, job: DataStoreJob, orgInfo: OrgInfo)(implicit ctx:RequestContext): Future[Done] = {
    logger.trace(s"Triggering activities for single job ${job.jobId}")
    for {
      activities <- activityLookup(job.jobTemplateId, activityType, ctx)
      // Shared across this job's activities so each template is fetched from the config database
      // once per call.
      loadedTemplates = mutable.Map[String, DataStoreTemplate]()
      _ <- seqFutures(activities) { activity =>
        activity.actionName match {
          case ActivityActionName.Email => handleEmailActivity(activity.templateId, job, orgInfo.user, loadedTemplates, ctx).ignoreErrors()
        }
      }
    } yield {
      Done
    }
  }

  /**
   * Jobs with no job template id are dropped. For example, j1 -> t1, j2 -> None and j3 -> t1 gives
   * t1 -> (j1, j3), and j2 triggers nothing.
   */
  def triggerActivities(activityType: ActivityTypeName, jobsWithJobTemplateIds: Map[String, Option[String]], orgInfo: OrgInfo)(implicit ctx:RequestContext):Future[Done] = {
    // Group the jobIds by JobTemplateId. NOTE: we're ignoring the None case
    val jobsByTemplate = jobsWithJobTemplateIds.flatMap {
      case (j, Some(jt)) => Some(j, jt)
      case _ => None
    }.groupBy(_._2).mapValues(_.keys)

    logger.trace(s"Triggering activities for multiple jobs: $jobsByTemplate")
    // One map for all templates, so an e-mail template used by several job templates is loaded
    // once.
    val loadedTemplates = mutable.Map[String, DataStoreTemplate]()

    val f = seqFutures(jobsByTemplate) { jobTemplateAndIds:(String,Iterable[String]) =>
      val (jobTemplateId, jobIds) = jobTemplateAndIds
      for {
        activities <- activityLookup(jobTemplateId, activityType, ctx)

        // Send an e-mail for each job.
        jobsWithActivities = for {
          // Jobs form the outer loop: each job runs all of its template's activities before the
          // next job starts.
          jobId <- jobIds.toStream
          activity <- activities
        } yield (jobId, activity)

        _ <- seqFutures(jobsWithActivities) { jobIdAndActivity =>
          val (jobId, activity) = jobIdAndActivity
          activity.actionName match {
            case ActivityActionName.Email => handleEmailActivity(activity.templateId, jobId, orgInfo.user, loadedTemplates, ctx).ignoreErrors()
          }
        }
      } yield Done
    }

    f map(_=> Done)
  }

  /**
   * A failed job lookup fails this future, which the callers' ignoreErrors logs and absorbs.
   */
  private def handleEmailActivity(templateId:String, jobId:String, user: User, loadedTemplates:mutable.Map[String, DataStoreTemplate], ctx:RequestContext):Future[Done] = {
    jobsDB.getJob(jobId, ctx) flatMap {
      handleEmailActivity(templateId, _, user, loadedTemplates, ctx)
    }
  }
  def handleEmailActivity(templateId:String, job:DataStoreJob, user:User, loadedTemplates:mutable.Map[String, DataStoreTemplate], ctx:RequestContext):Future[Done] = {
    logger.debug(s"Sending email $templateId for job ${job.jobId}")
    for {
      // Get the e-mail Template from config database
      template <- loadedTemplates.get(templateId).map(Future.successful).getOrElse {
        logger.trace(s"Getting template $templateId")
        configDB.getTemplate(templateId, TemplateTypes.email, ctx).map { template =>
          loadedTemplates += templateId -> template
          template
        }
      }
      // Ensure details can be read as an Email template
      d = {
        logger.trace(s"Deserializing template details for template $template")
        // Throwing here fails the returned future instead of escaping the caller.
        template.getTemplateDetails[EmailTemplate].getOrElse{
          logger.warn(s"Unable to send email for template $templateId. Details do not define a valid e-mail template")
          throw InvalidArgumentException("Invalid template details")
        }
      }
      // Parse the e-mail details substituting variables with job attributes
      _ = logger.trace("Preparing e-mail message")

      jobProgress <- jobsDB.getLatestJobProgress(job.jobId, ctx)
      attachment <- emailUtils.getAttachments(job, d.attachmentSelection, d.attachmentFolder)(ctx)

      (to, cc, bcc, subject, body) = emailUtils.parseEmailInfo(job, jobProgress, d.to, d.cc, d.bcc, d.subject, d.body, user, None)(ctx)

      _ = logger.trace("Sending e-mail message")

      resultFuture = emailServerActor.ask(
        JobEmailMessage(EmailMessage(to, cc, bcc,subject, body, attachment.map(Seq(_))), job.jobId, ctx)
      )
      // Fail if the actor cannot send the message after 60 seconds
      // Check the result for an error state and raises the exception for handling in the outer future
      result <- resultFuture.recover {
        case e =>
          logger.error(s"Failed to send e-mail template $templateId", e)
          new WorkflowException(s"Unexpected error sending e-mail for template $templateId")
      }

      // The ask at 136 fails after the one-minute timeout; the recover at 141 turns that failure
      // into a WorkflowException value, rethrown here so the returned future still fails.
      _ = result match {
        case r: EmailServerResponse if r.state == EmailServerResponseState.Failed =>
          logger.error(s"Failed to send e-mail template $templateId. Please check your SMTP settings")
          throw InvalidArgumentException("Invalid SMTP settings or unexpected failure")
        case e: WorkflowException =>
          throw e
        case _ => // message successfully sent
      }

    } yield Done
  }

  /**
    * Finds activities for a given JobTemplateId filtered by Activity type (e-mail, etc).
    *
    * Results are cached after the initial lookup.
    *
    * @param jobTemplateId The JobTemplateId of the activities.
    * @param activityType The activity type, such as "email", for which to filter.
    * @return a Sequence of activities. These can be cached.
    */
  private def activityLookup(jobTemplateId: String, activityType: ActivityTypeName, ctx: RequestContext): Future[Seq[Activity]] = {
    for {
      // Keyed by item and job template, so the same template id in another item gets its own
      // entry. A lookup failure is treated as no activities for this call and is not cached.
      activities <- cache.getOrElseUpdate(ActivityManager.getCacheKey(ctx.itemId, jobTemplateId)) {
        getJobTemplateActivities(jobTemplateId, ctx)
      } recover {
        case _: WorkflowException => Map.empty[ActivityTypeName, Seq[Activity]]
      }
    } yield {
      // An activity type with no configured activities yields an empty sequence, not an error.
      val selectedActivities = activities.getOrElse(activityType, Seq.empty)

      if (selectedActivities.isEmpty) logger.trace("No activities configured for job template")
      else logger.trace(s"Configured activities: $selectedActivities")

      selectedActivities
    }
  }

  /**
    * Gets the activities for a specified job template.
    *
    */
  private def getJobTemplateActivities(jobTemplateId: String, ctx: RequestContext): Future[Map[ActivityTypeName, Seq[Activity]]] = {
    logger.debug(s"Loading activities for job template $jobTemplateId")
    // WorkflowException is logged and passed on; activityLookup treats it as no activities.
    configDB.getJobTemplateActivities(jobTemplateId, ctx) recover {
      case e: WorkflowException =>
        logger.error("Failed to get job template activities", e)
        throw e
    } map {
      _.groupBy(_.typeName)
    }
  }
}
