/*
 * Wraps the portal's scheduled-task REST endpoints under a user's community path, so workflow
 * steps and job creation can run on a schedule. Each public method builds form or query fields
 * from the request context's token and item id. It then resolves the portal URL, sends the call
 * with the portal secret key as a serverKey header, and turns the JSON reply into a task id, a
 * task or Done. Any thrown PortalException fails the returned Future, because the throw happens
 * inside the for-comprehension.
 */
package esri.workflow.models.portal

import java.time.ZonedDateTime
import javax.inject.Inject

import akka.Done
import esri.workflow.WorkflowConstants
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.exceptions.{PortalException, PortalTaskLimitException}
import esri.workflow.models.rest.JobActionBody
import esri.workflow.utils.JsonHelpers._
import esri.workflow.utils.arcgisClient.ArcGISClient
import esri.workflow.utils.{PortalTokenHelper, ZonedDateTimeFactory}
import play.api.Logger
import play.api.libs.json.{JsValue, Json}

import scala.concurrent.{ExecutionContext, Future}

class PortalTaskClient @Inject()(ws: ArcGISClient,
                                 portalUrlProvider: PortalUrlProvider,
                                 portalTokenHelper: PortalTokenHelper,
                                 dateTimeFactory: ZonedDateTimeFactory)
                                (implicit val ec: ExecutionContext) {

  private val logger: Logger = Logger(this.getClass)

  /**
   * Schedules a one-time executeStep run for a job. Every cron field is a wildcard and
   * maxOccurrences is 1, so the task fires once from startDate.
   */
  def createScheduledStepTask(user: String, title: String, jobId: String,
                              body: JobActionBody, scheduledDate: ZonedDateTime)(implicit ctx: RequestContext): Future[String] = {
    logger.debug(s"Creating scheduled task for job $jobId as $user")
    val parameters = Json.obj("operation" -> "executeStep",
      "jobId" -> jobId,
      "body" -> body
    ).toString

    // Keeps whole seconds only. A time of 1700000000 seconds plus 750 ms becomes 1700000000000, so
    // the sub-second part is dropped.
    val startMillis = scheduledDate.toEpochSecond * 1000

    val data = Map(
      "f" -> Seq("json"),
      "token" -> Seq(ctx.token),
      "title" -> Seq(title),
      "type" -> Seq(WorkflowConstants.ScheduledTasks.Workflow),
      "parameters" -> Seq(parameters),
      "itemId" -> Seq(ctx.itemId),
      "startDate" -> Seq(startMillis.toString),
      "minute" -> Seq("*"),
      "hour" -> Seq("*"),
      "dayOfMonth" -> Seq("*"),
      "month" -> Seq("*"),
      "dayOfWeek" -> Seq("?"),
      "maxOccurrences" -> Seq("1")
    )

    createTask(user, data)
  }

  /**
   * Builds the shared job-creation fields and appends the title. toMap then turns the pairs into
   * the form, and the last pair wins if a key repeats.
   */
  def createScheduledJobCreationTask(user: String, title: String, jobTemplateId: String,
                                     schedule: PortalScheduledTask)(implicit ctx: RequestContext): Future[String] = {

    logger.debug(s"Creating scheduled task for job template $jobTemplateId as $user")
    val baseData = jobCreationBaseData(jobTemplateId, schedule, ctx)

    val data = baseData :+ ("title" -> Seq(title))

    // The token is filtered out so it never reaches the logs.
    logger.trace(s"Job creation task data, ${data.filterNot(_._1 == "token")}")

    createTask(user, data.toMap)
  }

  /**
   * Posts the form to createTask and yields the taskId string. A missing or non-string taskId
   * fails the Future with PortalException.
   */
  private def createTask(user: String, data: Map[String, Seq[String]]): Future[String] = {
    for {
      portalUrl <- portalUrlProvider.getPortalUrl
      serverKey = portalTokenHelper.getPortalSecretKey
      client <- ws.url(s"$portalUrl/sharing/rest/community/users/$user/createTask")

      _ = logger.trace(s"Creating task via ${client.url} with data ${data - "token"}")

      result <- client
        .withHttpHeaders("serverKey" -> serverKey)
        .post(data)
    } yield {
      // Runs before getCheckedJson, so a task-limit error code in the raw reply surfaces as
      // PortalTaskLimitException.
      checkTaskLimitError(result.json)
      val json = result.json.getCheckedJson(logger)
      (json \ "taskId").validate[String].getOrElse {
        throw PortalException("Creating task did not return valid taskId")
      }
    }
  }

  /**
   * Replaces an existing task's schedule and parameters with freshly built job-creation fields. No
   * title field is sent.
   */
  def updateScheduledJobCreationTask(user: String, jobTemplateId: String, taskId: String,
                                     schedule: PortalScheduledTask)(implicit ctx: RequestContext): Future[Done] = {
    logger.debug(s"Updating scheduled task $taskId for $user")
    val data = jobCreationBaseData(jobTemplateId, schedule, ctx)

    logger.trace(s"Job creation task data, ${data.filterNot(_._1 == "token")}")

    for {
      portalUrl <- portalUrlProvider.getPortalUrl
      serverKey = portalTokenHelper.getPortalSecretKey
      client <- ws.url(s"$portalUrl/sharing/rest/community/users/$user/tasks/$taskId/update")

      _ = logger.trace(s"Updating task via ${client.url} with data ${data.filterNot(_._1 == "token")}")

      result <- client
        .withHttpHeaders("serverKey" -> serverKey)
        .post(data.toMap)

      json = result.json.getCheckedJson(logger)
      // A missing or non-boolean success field counts as false and fails the Future.
      success = (json \ "success").validate[Boolean].getOrElse(false)
      _ = if (!success) {
        throw PortalException("Updating task returned success = false")
      }
    } yield Done
  }

  /**
   * Returns ordered form pairs rather than a map so callers can append more fields. startDate is
   * always the current time, while the cron fields come straight from the schedule.
   */
  private def jobCreationBaseData(jobTemplateId: String, schedule: PortalScheduledTask, ctx: RequestContext) = {
    val parameters = Json.obj("operation" -> "createJob",
      "jobTemplateId" -> jobTemplateId
    ).toString

    val startMillis = dateTimeFactory.now.toEpochSecond * 1000
    val baseData: Seq[(String, Seq[String])] = Seq(
      "f" -> Seq("json"),
      "token" -> Seq(ctx.token),
      "type" -> Seq(WorkflowConstants.ScheduledTasks.Workflow),
      "parameters" -> Seq(parameters),
      "itemId" -> Seq(ctx.itemId),
      "startDate" -> Seq(startMillis.toString),
      "month" -> Seq(schedule.cronSchedule.month),
      "dayOfMonth" -> Seq(schedule.cronSchedule.dayOfMonth),
      "dayOfWeek" -> Seq(schedule.cronSchedule.dayOfWeek),
      "minute" -> Seq(schedule.cronSchedule.minute),
      "hour" -> Seq(schedule.cronSchedule.hour)
    )

    // endDate takes precedence. When both endDate and maxOccurrences are set, only endDate is
    // sent, and when neither is set the task carries no end bound.
    val endData = if (schedule.endDate.isDefined) {
      schedule.endDate.map(date => "endDate" -> Seq(date.toString))
    }
    else if (schedule.maxOccurrences.isDefined) {
      schedule.maxOccurrences.map(occ => "maxOccurrences" -> Seq(occ.toString))
    }
    else {
      None
    }

    baseData ++ endData.toSeq
  }

  /**
   * The enable flag picks the enable or disable endpoint. The same flag only changes the log
   * wording and the error text.
   */
  def updateTaskState(user: String, taskId: String, enable: Boolean)(implicit ctx: RequestContext): Future[Done] = {
    val stateMsg = if (enable) "Enabling" else "Disabling"
    logger.debug(s"$stateMsg scheduled task $taskId for $user")
    val data = Map(
      "f" -> Seq("json"),
      "token" -> Seq(ctx.token)
    )

    for {
      portalUrl <- portalUrlProvider.getPortalUrl
      serverKey = portalTokenHelper.getPortalSecretKey
      client <- enable match {
        case true => ws.url(s"$portalUrl/sharing/rest/community/users/$user/tasks/$taskId/enable")
        case false => ws.url(s"$portalUrl/sharing/rest/community/users/$user/tasks/$taskId/disable")
      }

      _ = logger.trace(s"$stateMsg task: ${client.url}")

      result <- client
        .withHttpHeaders("serverKey" -> serverKey)
        .post(data)

      json = result.json.getCheckedJson(logger)
      success = (json \ "success").validate[Boolean].getOrElse(false)
      _ = if (!success) {
        throw PortalException(s"$stateMsg task returned success = false")
      }
    } yield Done
  }

  /**
   * Unlike the other calls, this is a GET with f and token passed as query parameters.
   */
  def getTask(user: String, taskId: String)(implicit ctx: RequestContext): Future[PortalScheduledTask] = {
    logger.debug(s"Getting task $taskId for $user")
    for {
      portalUrl <- portalUrlProvider.getPortalUrl
      serverKey = portalTokenHelper.getPortalSecretKey
      baseClient <- ws.url(s"$portalUrl/sharing/rest/community/users/$user/tasks/$taskId")

      client = baseClient.withQueryStringParameters("f" -> "json",
        "token" -> ctx.token)

      _ = logger.trace(s"Getting task: ${client.url}")

      result <- client
        .withHttpHeaders("serverKey" -> serverKey)
        .get()

      json = result.json.getCheckedJson(logger)

      _ = logger.trace(s"Got task json: $json")

      // A reply that does not read as PortalScheduledTask fails with PortalException instead of
      // yielding a partial task.
      maybeTask = json.asOpt[PortalScheduledTask]

      task = maybeTask.getOrElse {
        throw PortalException("Invalid portal scheduled task")
      }

      // Rejects tasks of any other type, compared case-insensitively, so callers only ever receive
      // workflow tasks.
      _ = if (!WorkflowConstants.ScheduledTasks.Workflow.equalsIgnoreCase(task.`type`)) {
        throw PortalException("Task item is not a Workflow Automated task")
      }
    } yield task
  }

  /**
   * Posts to the task's delete endpoint and treats anything but success true as failure.
   */
  def deleteTask(user: String, taskId: String)(implicit ctx: RequestContext): Future[Done] = {
    logger.debug(s"Delete scheduled task $taskId as $user")
    val data = Map(
      "f" -> Seq("json"),
      "token" -> Seq(ctx.token)
    )

    for {
      portalUrl <- portalUrlProvider.getPortalUrl
      serverKey = portalTokenHelper.getPortalSecretKey
      client <- ws.url(s"$portalUrl/sharing/rest/community/users/$user/tasks/$taskId/delete")

      _ = logger.trace(s"Deleting task: ${client.url}")

      result <- client
        .withHttpHeaders("serverKey" -> serverKey)
        .post(data)

      json = result.json.getCheckedJson(logger)
      success = (json \ "success").validate[Boolean].getOrElse(false)
      _ = if (!success) {
        throw PortalException("Deleting task returned success = false")
      }
    } yield Done
  }

  // Throws PortalTaskLimitException when the portal answers with error message code COM_1195
  private def checkTaskLimitError(json: JsValue) = {
    val errorCode = "COM_1195"
    // Both lookups are optional, so a reply without an error object passes through untouched.
    val msgCode = (json \ "error" \ "messageCode").asOpt[String]
    val message = (json \ "error" \ "message").asOpt[String]
    // The map is used only for its side effect of throwing. If the code differs, the check does
    // nothing and the caller continues with the usual JSON checks.
    msgCode.map(code => {
      if (errorCode.equals(code)) {
        // The fixed fallback text is used only when the portal gives the code without a message.
        throw PortalTaskLimitException(message.getOrElse("User already has maximum number of allowed active scheduled tasks by the system."))
      }
    })
  }
}
