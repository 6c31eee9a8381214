/*
 * Exercises two scheduled paths of the licensed application: a job step whose schedule expression
 * holds it until a time, and a scheduled automation on a job template. Each is checked from two
 * sides, through the tasks that the program creates in the portal host, read from the admin user's
 * task list, and through the job state seen via the WorkflowJobs routes. Timing matters: the step
 * is released about six seconds ahead, and eventually polls at most 150 times at 100 ms, about 15
 * seconds.
 */
package esri.workflow

import java.time.{ZoneOffset, ZonedDateTime}

import org.scalatest.funsuite.AnyFunSuite
import play.api.Application
import play.api.libs.json._
import play.api.libs.ws.WSClient

/** Portal tasks that the portal stand-in's scheduler runs when they come due, calling the application behind the advanced-licence
 * checks (the one that makes them) as the tasks' owner. */
class ScheduledTasksTest extends AnyFunSuite with WorkflowJobs {
  /**
   * BehindLicence.advanced is the application that every WorkflowJobs helper in this suite calls.
   */
  override def app: Application = BehindLicence.advanced

  /**
   * Reads the task list straight from the portal host with the injected WS client rather than
   * through the program; the as conversion fails if tasks is not an array of objects.
   */
  private def tasks: Seq[JsObject] = (await(app.injector.instanceOf[WSClient].url(s"${BehindLicence.hosts.portalUrl}/sharing/rest/community/users/admin/tasks")
    .addQueryStringParameters("f" -> "json", "token" -> adminToken).get()).json \ "tasks").as[Seq[JsObject]]
  /**
   * One path to next, assigned to admin, with no points, ports or notifications.
   */
  private def path(next: String) = Json.obj("nextStep" -> next, "points" -> Json.arr(), "ports" -> Json.arr(), "assignedType" -> "User",
    "assignedTo" -> "admin", "notifications" -> Json.arr())
  /**
   * A non-automatic step around the given action; paths is a varargs list, so a step may have
   * none.
   */
  private def step(id: String, action: JsObject, paths: JsObject*) = Json.obj("id" -> id, "name" -> s"Step $id", "automatic" -> false,
    "proceedNext" -> true, "canSkip" -> false, "position" -> "0,0", "shape" -> 1, "action" -> action, "paths" -> paths)
  private val end = BehindLicence.Bodies.step("end")

  test("a scheduled step is held with a portal task; the task's run at the step's time runs the step and the job moves on") {
    val web = Json.obj("actionType" -> "WebRequest", "args" -> Json.obj("requestType" -> "GET",
      "baseUrl" -> s"${BehindLicence.hosts.portalUrl}/sharing/rest/portals/self", "queryParams" -> Seq(Json.obj("key" -> "f", "value" -> "json"))))
    // released at the time that the job's description names
    val later = step("later", web, path("end")) + ("schedule" -> Json.obj("scheduleType" -> "Expression", "expression" -> "JobDescription($job)"))
    // The diagram runs s, a manual step, then later, then end.
    val templateId = template("Scheduled task", Seq(step("s", Json.obj("actionType" -> "Manual"), path("later")), later, end))
    // Fractions of a second are dropped so that the time parsed back from the description equals
    // release exactly, and its epoch milliseconds match the task's startDate.
    val release = ZonedDateTime.now(ZoneOffset.UTC).plusSeconds(6).withNano(0)
    // release.toString gives ISO-8601 text with a Z offset, which the step's JobDescription($job)
    // expression reads back.
    val id = create(templateId, overrides = mine + ("description" -> JsString(release.toString))).head
    // the silent manual step s finishes by itself once it runs
    assert(statuses(action(id, "Run", Seq("s"))) == Seq("Success"))
    // The first current step's scheduledRelease, read with holds=true; None while the step carries
    // no scheduled hold.
    def held = (job(id, "?holds=true") \ "currentSteps" \ 0 \ "scheduledRelease").asOpt[String].map(ZonedDateTime.parse(_).toInstant)
    eventually(current(id) == Seq("later") && held.contains(release.toInstant), job(id, "?holds=true"))
    val task = tasks.find(t => (t \ "parameters" \ "jobId").asOpt[String].contains(id))
    // The task must carry executeStep and a startDate in epoch milliseconds equal to the release
    // instant.
    assert(task.exists(t => (t \ "parameters" \ "operation").as[String] == "executeStep" && (t \ "startDate").as[Long] == release.toInstant.toEpochMilli), tasks)
    eventually(current(id) == Seq("end"), job(id))
    // Reaching end only after release shows the task's run, not the step's start, moved the job
    // on.
    assert(ZonedDateTime.now(ZoneOffset.UTC).isAfter(release))
    // its purpose fulfilled, the program deletes the task
    eventually(!tasks.exists(t => (t \ "parameters" \ "jobId").asOpt[String].contains(id)), tasks)
  }

  test("an automation's portal task, when it comes due, creates a job of its template") {
    val templateId = template("Automated", Seq(end))
    // every hour at this minute, so the task is due as soon as it is made
    if (ZonedDateTime.now(ZoneOffset.UTC).getSecond > 50) Thread.sleep(12000)
    // maxOccurrences 1 allows a single run, which is why exactly one job and a runCount of 1 are
    // expected.
    val schedule = Json.obj("timeType" -> "HourOfDay", "hour" -> 1, "minutes" -> ZonedDateTime.now(ZoneOffset.UTC).getMinute, "maxOccurrences" -> 1)
    // details travels as a JSON string, not as a nested object.
    val (status, body) = call("POST", s"$item/jobTemplates/$templateId/automations", Some(Json.obj("adds" -> Seq(Json.obj(
      "automationName" -> "Hourly", "automationType" -> "Scheduled", "enabled" -> true, "details" -> schedule.toString)))))
    assert(status == 200 && (body \ "success").as[Boolean], body)
    // Searches the item's jobs for this template's id, returning at most the first ten ids.
    def jobs = (call("POST", s"$item/jobs/search", Some(Json.obj("q" -> s"job_template_id = '$templateId'", "fields" -> Seq("job_id"),
      "start" -> 0, "num" -> 10)))._2 \ "results").as[Seq[JsValue]]
    // On timeout the clue prints the current task list.
    eventually(jobs.size == 1, tasks)
    val task = tasks.find(t => (t \ "parameters" \ "jobTemplateId").asOpt[String].contains(templateId))
    assert(task.exists(t => (t \ "parameters" \ "operation").as[String] == "createJob" && (t \ "runCount").as[Int] == 1), tasks)
  }
}
