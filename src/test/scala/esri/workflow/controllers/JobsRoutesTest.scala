/*
 * Drives the job routes with the helpers of WorkflowJobs and BehindLicence.TestHelpers: creating
 * jobs from a template, search and statistics, field and property updates, bulk management,
 * comments, history, location, attachments, assignment and step actions with their refusal
 * statuses. Most tests share one lazily created three-step diagram (a, then b, then c) and one
 * template on it whose default job name is Job [index]; newJobs creates jobs from that template,
 * or from another one passed in. Attachment uploads and downloads go through FakeRequest and route
 * directly, and the other calls go through call. Jobs from earlier tests stay in place, so the
 * searches check containment rather than exact sets.
 */
package esri.workflow.controllers

import java.nio.file.Files

import esri.workflow.{BehindLicence, WorkflowJobs}
import esri.workflow.BehindLicence.TestHelpers._
import org.scalatest.funsuite.AnyFunSuite
import play.api.libs.Files.SingletonTemporaryFileCreator
import play.api.libs.json._
import play.api.mvc.MultipartFormData
import play.api.mvc.MultipartFormData.FilePart
import play.api.test.FakeRequest

/** JobsController's jobs through router.Routes, behind the licence check, on jobs that JobCreator makes from one template. */
class JobsRoutesTest extends AnyFunSuite with WorkflowJobs {
  import BehindLicence.Bodies._

  /**
   * Both lazy vals are created once, on first use inside a test, and shared by every test after
   * that. Steps a, b and c follow one another in that order.
   */
  private lazy val diagramId = (call("POST", s"$item/diagrams", Some(diagram("Jobs", active = true, Seq(step("a", "b"), step("b", "c"), step("c")))))._2 \ "diagramId").as[String]
  /**
   * defaultJobName holds [index], which job creation replaces with a sequence number.
   */
  private lazy val templateId = (call("POST", s"$item/jobTemplates", Some(jobTemplate("Jobs", diagramId) + ("defaultJobName" -> JsString("Job [index]"))))._2 \ "jobTemplateId").as[String]
  /**
   * fromTemplate is a by-name parameter, so the shared diagram and template are only created when
   * a call leaves it at its default. overrides defaults to mine.
   */
  private def newJobs(n: Int = 1, overrides: JsObject = mine, fromTemplate: => String = templateId): Seq[String] = create(fromTemplate, n, overrides)

  test("JobCreator: jobs from a template take its diagram's first step, the default name with its index, and the overrides") {
    // Two jobs are created, with High priority and notes n1 added on top of mine.
    val ids = newJobs(2, mine + ("priority" -> JsString("High")) + ("notes" -> JsString("n1")))
    assert(ids.size == 2 && ids.distinct.size == 2)
    val first = job(ids.head)
    assert((first \ "jobTemplateId").as[String] == templateId && (first \ "diagramName").as[String] == "Jobs")
    // The name Job [index] must come back as Job followed by digits.
    assert((first \ "jobName").as[String].matches("Job \\d+") && (first \ "priority").as[String] == "High" && (first \ "notes").as[String] == "n1")
    // The creator is admin, the job starts at the diagram's first step a, and that step is
    // assigned to admin.
    assert((first \ "createdBy").as[String] == "admin" && current(ids.head) == Seq("a"))
    assert((first \ "currentSteps" \ 0 \ "assignedTo").as[String] == "admin")
  }

  test("search and statistics: jobs of the template found, counted and grouped") {
    val ids = newJobs(2)
    // q is a where clause on job_template_id. Jobs of this template from earlier tests match too,
    // so the checks use contains and consistent counts.
    val q = s"job_template_id = '$templateId'"
    val (found, result) = call("POST", s"$item/jobs/search", Some(Json.obj("q" -> q, "fields" -> Seq("job_id", "job_name"), "start" -> 0, "num" -> 100)))
    assert(found == 200, result)
    // results holds one row per job, with values in the order of fields, so head is job_id.
    val foundIds = (result \ "results").as[Seq[Seq[JsValue]]].map(_.head.as[String])
    assert(ids.forall(foundIds.contains) && (result \ "fields" \\ "name").map(_.as[String]) == Seq("job_id", "job_name"))
    // Grouped by priority_rank, the group counts must add up to total, and total must equal the
    // number of rows found.
    val (counted, stats) = call("POST", s"$item/jobs/statistics", Some(Json.obj("q" -> q, "groupBy" -> "priority_rank")))
    assert(counted == 200 && (stats \ "total").as[Int] == foundIds.size, stats)
    assert((stats \ "groupedValues" \\ "count").map(_.as[Int]).sum == foundIds.size)

    // a template shared only with the administrators' group hides its jobs from the search of a user outside it
    val hidden = template("Hidden jobs", Seq(step("a")))
    // The template is shared with the administrators' group alone, which hides its jobs from users
    // outside that group.
    assert(call("POST", s"$item/jobTemplates/$hidden/share", Some(Json.obj("groupIds" -> Seq(WorkflowJobs.adminGroupId))))._1 == 200)
    val hiddenIds = newJobs(1, fromTemplate = hidden)
    val both = Json.obj("q" -> s"job_template_id IN ('$templateId', '$hidden')", "fields" -> Seq("job_id"), "start" -> 0, "num" -> 100)
    // Runs the same IN query under the given token and returns the job ids found.
    def seen(token: String) = (call("POST", s"$item/jobs/search", Some(both), token = token)._2 \ "results").as[Seq[Seq[JsValue]]].map(_.head.as[String])
    assert(hiddenIds.forall(seen(adminToken).contains))
    val workerSees = seen(BehindLicence.signIn("worker"))
    // The worker still finds the shared template's jobs but none from the hidden template.
    assert(ids.forall(workerSees.contains) && !hiddenIds.exists(workerSees.contains))
  }

  test("get and update: fields changed and stored, a due date before the start refused, holds listed on request") {
    val id = newJobs().head
    // The update answers with the job as updated, including its new name.
    val (updated, body) = call("POST", s"$item/jobs/$id/update", Some(Json.obj("jobName" -> "Renamed", "priority" -> "Low", "description" -> "d")))
    assert(updated == 200 && (body \ "jobName").as[String] == "Renamed", body)
    // holds=true adds the holds list, which is empty for a new job.
    val stored = job(id, "?extProps=true&holds=true")
    assert((stored \ "jobName").as[String] == "Renamed" && (stored \ "priority").as[String] == "Low" && (stored \ "description").as[String] == "d")
    assert((stored \ "holds").as[Seq[JsValue]].isEmpty)
    // A due date one day before the start date is refused with a 400.
    val refused = call("POST", s"$item/jobs/$id/update", Some(Json.obj("startDate" -> "2030-01-02T00:00:00Z", "dueDate" -> "2030-01-01T00:00:00Z")))
    assert(refused._1 == 400, refused)
    assert(call("GET", s"$item/jobs/nosuchjob")._1 == 404)
  }

  test("update extended properties (a 1:1 table) and related properties (adds, updates and deletes of a 1:M table)") {
    // Builds a table definition with one optional, editable String property note of length 50.
    // permit is 1:1 and visits is 1:M.
    def table(name: String, relation: String) = Json.obj("tableName" -> name, "tableAlias" -> name, "tableOrder" -> 0, "relationshipType" -> relation,
      "extendedPropertyDefinitions" -> Seq(Json.obj("propertyName" -> "note", "propertyAlias" -> "Note", "propertyOrder" -> 0, "dataType" -> "String",
        "fieldLength" -> 50, "required" -> false, "editable" -> true, "visible" -> true)))
    val (made, madeBody) = call("POST", s"$item/jobTemplates", Some(jobTemplate("With properties", diagramId) +
      ("extendedPropertyTableDefinitions" -> Json.arr(table("permit", "OneToOne"), table("visits", "OneToMany")))))
    assert(made == 200, madeBody)
    // an override keeps its value when its property name differs in case from the definition's
    val permit = Json.obj("extendedProperties" -> Seq(Json.obj("identifier" -> "permit.Note", "value" -> "P-0")))
    // The override's identifier is table.property, and Note differs in case from the definition's
    // note, yet the job still stores P-0.
    val id = newJobs(overrides = mine ++ permit, fromTemplate = (madeBody \ "jobTemplateId").as[String]).head
    // Collects every value under extendedProperties or relatedProperties of a job body.
    def notes(body: JsValue, kind: String) = (body \ kind \\ "value").map(_.as[String])
    assert(notes(job(id), "extendedProperties") == Seq("P-0"))
    // Adds one visits entry whose note is first; an entry holds its properties by name.
    val add = Json.obj("adds" -> Seq(Json.obj("tableName" -> "visits", "entries" -> Seq(Json.obj("properties" -> Seq(Json.obj("propertyName" -> "note", "value" -> "first")))))))
    // The lower-case identifier permit.note sets the 1:1 value to P-1 in the same call as the 1:M
    // add.
    val (updated, body) = call("POST", s"$item/jobs/$id/update", Some(Json.obj("extendedProperties" -> Seq(Json.obj("identifier" -> "permit.note", "value" -> "P-1")),
      "relatedProperties" -> add)))
    assert(updated == 200 && notes(body, "extendedProperties") == Seq("P-1") && notes(body, "relatedProperties") == Seq("first"), body)
    // The new entry's id, taken from the first related table's first entry, is needed to update
    // and delete it.
    val entry = (job(id) \ "relatedProperties" \ 0 \ "entries" \ 0 \ "id").as[String]
    val edit = Json.obj("updates" -> Seq(Json.obj("tableName" -> "visits", "entries" -> Seq(Json.obj("id" -> entry, "properties" -> Seq(Json.obj("propertyName" -> "note", "value" -> "second")))))))
    assert(notes(call("POST", s"$item/jobs/$id/update", Some(Json.obj("relatedProperties" -> edit)))._2, "relatedProperties") == Seq("second"))
    // deletes name the table and the entry ids. Afterwards the 1:1 value P-1 remains and the 1:M
    // table holds no values.
    val delete = Json.obj("deletes" -> Seq(Json.obj("tableName" -> "visits", "ids" -> Seq(entry))))
    assert(call("POST", s"$item/jobs/$id/update", Some(Json.obj("relatedProperties" -> delete)))._1 == 200)
    val stored = job(id)
    assert(notes(stored, "extendedProperties") == Seq("P-1") && notes(stored, "relatedProperties").isEmpty)
  }

  test("manage: close, reopen, upgrade and delete") {
    val ids = newJobs(2)
    // Sends one action type for both jobs in a single call.
    def manage(kind: String) = call("POST", s"$item/jobs/manage", Some(Json.obj("type" -> kind, "jobIds" -> ids)))
    assert(manage("Close") == (200, Json.obj("success" -> true)))
    assert(ids.forall(id => (job(id) \ "closed").as[Boolean]))
    assert(manage("Reopen") == (200, Json.obj("success" -> true)))
    assert(ids.forall(id => !(job(id) \ "closed").as[Boolean]))
    // For Upgrade only the status is checked, not the body.
    assert(manage("Upgrade")._1 == 200)
    assert(manage("Delete") == (200, Json.obj("success" -> true)))
    // After Delete, each job answers 404.
    assert(ids.forall(id => call("GET", s"$item/jobs/$id")._1 == 404))
  }

  test("comments, history and diagram") {
    val id = newJobs().head
    val (added, comment) = call("POST", s"$item/jobs/$id/comments", Some(Json.obj("comment" -> "Looks fine")))
    assert(added == 200, comment)
    val comments = (call("GET", s"$item/jobs/$id/comments")._2 \ "comments").as[Seq[JsObject]]
    // The list reports comment_id while the add answers commentId, and the two must hold the same
    // value.
    assert(comments.map(c => (c \ "comment").as[String]) == Seq("Looks fine") && (comments.head \ "comment_id") == (comment \ "commentId"))
    // an administrator, whom sharing lets see every job, cannot comment on one that does not exist
    assert(call("POST", s"$item/jobs/nosuchjob/comments", Some(Json.obj("comment" -> "Lost")))._1 == 404)
    // The update's answer is not checked. It only gives the history an Updated entry, which is
    // then polled for.
    call("POST", s"$item/jobs/$id/update", Some(Json.obj("notes" -> "history")))
    eventually((call("GET", s"$item/jobs/$id/history")._2 \ "history" \\ "action").map(_.as[String]).contains("Updated"))
    val (got, jobDiagram) = call("GET", s"$item/jobs/$id/diagram")
    // The job's diagram is the template's diagram, with steps a, b and c.
    assert(got == 200 && (jobDiagram \ "diagramId").as[String] == diagramId && (jobDiagram \ "steps" \\ "id").map(_.as[String]).toSet == Set("a", "b", "c"))
  }

  test("location: none at first, set, then read back") {
    val id = newJobs().head
    // A new job has no location, so the read answers with anything but 200.
    assert(call("GET", s"$item/jobs/$id/location")._1 != 200)
    val square = Seq(Seq(0.0, 0.0), Seq(0.0, 100.0), Seq(100.0, 100.0), Seq(100.0, 0.0), Seq(0.0, 0.0))
    // The geometry is sent as a JSON string rather than an object, and it comes back as a string
    // that is parsed below.
    val polygon = Json.obj("rings" -> Seq(square), "spatialReference" -> Json.obj("wkid" -> 102100)).toString
    assert(call("PUT", s"$item/jobs/$id/location", Some(Json.obj("location" -> Json.obj("geometryType" -> "Polygon", "geometry" -> polygon)))) ==
      (200, Json.obj("success" -> true)))
    val (got, location) = call("GET", s"$item/jobs/$id/location")
    assert(got == 200 && (location \ "location" \ "geometryType").as[String] == "Polygon", location)
    val geometry = Json.parse((location \ "location" \ "geometry").as[String])
    // The rings are compared as sets of points, so the order and starting point do not matter. The
    // closing point repeats the first, so the set has four points.
    assert((geometry \ "rings" \ 0).as[Seq[Seq[Double]]].toSet == square.toSet)
    // hasLocation reads 1 once a location is set.
    assert((job(id) \ "hasLocation").as[Int] == 1)
  }

  test("attachments: add a file, add a link, read the content back, update, delete; none for a job that does not exist") {
    val id = newJobs().head
    // Posts a multipart body with the token as a field, one alias field per alias given and, when
    // content is given, one text file named note.txt. It returns the status and the JSON body.
    def form(path: String, content: Option[String], alias: String*) = {
      val files = content.toSeq.map { text =>
        // The temporary file is filled with the content before it becomes the file part.
        val file = SingletonTemporaryFileCreator.create("attachment", ".txt")
        Files.write(file.path, text.getBytes("UTF-8"))
        FilePart("file", "note.txt", Some("text/plain"), file)
      }
      val request = FakeRequest("POST", path).withMultipartFormDataBody(MultipartFormData(Map("token" -> Seq(adminToken)) ++ alias.map(a => "alias" -> Seq(a)), files, Nil))
      // A failed future is passed to the error handler's server error response, so failures come
      // back as status and JSON instead of throwing.
      val result = route(app, request).get.recoverWith { case e => app.errorHandler.onServerError(request, e) }
      (status(result), contentAsJson(result))
    }
    val (added, body) = form(s"$item/jobs/$id/attachments", Some("hello attachment"), "Note")
    assert(added == 200, body)
    // The first attachment's id is used for the reads, the update and the delete.
    val attachmentId = (body \ "attachments" \ 0 \ "id").as[String]
    val (linked, links) = call("POST", s"$item/jobs/$id/attachmentslinked", Some(Json.obj("attachments" -> Seq(Json.obj("url" -> "http://localhost/doc", "alias" -> "Doc")))))
    assert(linked == 200 && (links \\ "alias").map(_.as[String]) == Seq("Doc"), links)

    // The content route takes the token as a query parameter and returns the file's text.
    val content = route(app, FakeRequest("GET", s"$item/jobs/$id/attachments/$attachmentId?token=$adminToken")).get
    assert(status(content) == 200 && contentAsString(content) == "hello attachment")
    val aliases = () => (call("GET", s"$item/jobs/$id/attachments")._2 \ "attachments" \\ "alias").map(_.as[String]).toSet
    assert(aliases() == Set("Note", "Doc"))

    // Posting a form to the attachment's own path replaces both its content and its alias.
    assert(form(s"$item/jobs/$id/attachments/$attachmentId", Some("changed"), "Note 2")._1 == 200)
    assert(aliases() == Set("Note 2", "Doc"))
    assert(contentAsString(route(app, FakeRequest("GET", s"$item/jobs/$id/attachments/$attachmentId?token=$adminToken")).get) == "changed")
    assert(call("DELETE", s"$item/jobs/$id/attachments/$attachmentId") == (200, Json.obj("success" -> true)))
    assert(aliases() == Set("Doc"))

    // without an alias, the file's name is the download's name
    val unnamed = (form(s"$item/jobs/$id/attachments", Some("plain"))._2 \ "attachments" \ 0 \ "id").as[String]
    val download = route(app, FakeRequest("GET", s"$item/jobs/$id/attachments/$unnamed?token=$adminToken")).get
    // With no alias given, Content-Disposition carries note.txt, the file part's name.
    assert(header(CONTENT_DISPOSITION, download).contains("attachment; filename=\"note.txt\""))
    // For a job that does not exist, both the file route and the link route answer 404.
    assert(form(s"$item/jobs/nosuchjob/attachments", Some("lost"), "Lost")._1 == 404)
    assert(call("POST", s"$item/jobs/nosuchjob/attachmentslinked", Some(Json.obj("attachments" -> Seq(Json.obj("url" -> "http://localhost/doc", "alias" -> "Doc")))))._1 == 404)
  }

  test("assign a step: to a workflow group, refused for a user who is no workflow user") {
    val id = newJobs().head
    val group = WorkflowJobs.adminGroupId
    // The path's last segment, a, is the step id, and the step is assigned to the administrators'
    // group.
    val (assigned, body) = call("POST", s"$item/jobs/$id/a", Some(Json.obj("assignedType" -> "Group", "assignedTo" -> group)))
    assert(assigned == 200 && (body \ "success").as[Boolean], body)
    val step = (job(id) \ "currentSteps" \ 0).as[JsObject]
    assert((step \ "assignedTo").as[String] == group && (step \ "assignedType").as[String] == "Group")
    // Assigning the step to the user worker is refused with a 500 and WorkflowAssignmentException.
    assert(call("POST", s"$item/jobs/$id/a", Some(Json.obj("assignedType" -> "User", "assignedTo" -> "worker"))) ==
      (500, Json.obj("error" -> Json.obj("message" -> "The step cannot be assigned to worker", "type" -> "WorkflowAssignmentException"))))
  }

  test("job actions: run, stop, run again, finish to the next step, set current") {
    val id = newJobs().head
    // A second Run while the step is executing reports AlreadyExecuting. After Stop, Run is polled
    // until it succeeds again.
    assert(statuses(action(id, "Run", Seq("a"))) == Seq("Success"))
    assert(statuses(action(id, "Run", Seq("a"))) == Seq("AlreadyExecuting"))
    assert(statuses(action(id, "Stop", Seq("a"))) == Seq("Success"))
    eventually(statuses(action(id, "Run", Seq("a"))) == Seq("Success"))
    // Finish moves the job from a to b, and SetCurrentStep then makes c current directly.
    assert(statuses(action(id, "Finish", Seq("a"))) == Seq("Success"))
    eventually(current(id) == Seq("b"))
    assert(statuses(action(id, "SetCurrentStep", Seq("c"))) == Seq("Success"))
    eventually(current(id) == Seq("c"))
  }

  test("job actions: hold and release; a dependency on another job and its release") {
    val Seq(id, other) = newJobs(2)
    // A manual hold on a adds one hold, and Run reports Held until ReleaseHold clears it.
    assert(statuses(action(id, "Hold", Seq("a"))) == Seq("Success"))
    assert((job(id, "?holds=true") \ "holds").as[Seq[JsValue]].size == 1)
    assert(statuses(action(id, "Run", Seq("a"))) == Seq("Held"))
    assert(statuses(action(id, "ReleaseHold", Seq("a"))) == Seq("Success"))
    assert((job(id, "?holds=true") \ "holds").as[Seq[JsValue]].isEmpty)

    // A hold with dependentJobId ties step a to the other job, and the holds list names that job.
    assert(statuses(action(id, "Hold", Seq("a"), Json.obj("dependentJobId" -> other))) == Seq("Success"))
    assert((job(id, "?holds=true") \ "holds" \\ "dependentJobId").map(_.as[String]) == Seq(other))
    // a dependency does not keep a manual hold off the step
    assert(statuses(action(id, "Hold", Seq("a"))) == Seq("Success") && statuses(action(id, "ReleaseHold", Seq("a"))) == Seq("Success"))
    // Releasing with the same dependentJobId removes the dependency, leaving no holds.
    assert(statuses(action(id, "ReleaseHold", Seq("a"), Json.obj("dependentJobId" -> other))) == Seq("Success"))
    assert((job(id, "?holds=true") \ "holds").as[Seq[JsValue]].isEmpty)
  }

  test("rules of the job actions: a step of another user, one not current, a closed job; stop only while running; finish while held") {
    // These overrides replace mine and assign the step to worker, so the admin's Run reports
    // AssignedToDifferentUser.
    val Seq(theirs) = newJobs(overrides = Json.obj("assignedType" -> "User", "assignedTo" -> "worker"))
    assert(statuses(action(theirs, "Run", Seq("a"))) == Seq("AssignedToDifferentUser"))
    val Seq(id, closed) = newJobs(2)
    // Step b is not current yet, and a was never run, so Stop on a reports NotRunning.
    assert(statuses(action(id, "Run", Seq("b"))) == Seq("StepNotCurrent") && statuses(action(id, "Stop", Seq("a"))) == Seq("NotRunning"))
    // A held step cannot be finished, so Finish reports Held.
    assert(statuses(action(id, "Hold", Seq("a"))) == Seq("Success") && statuses(action(id, "Finish", Seq("a"))) == Seq("Held"))
    // The answer to the close is not checked; Run on the closed job must report JobClosed.
    call("POST", s"$item/jobs/manage", Some(Json.obj("type" -> "Close", "jobIds" -> Seq(closed))))
    assert(statuses(action(closed, "Run", Seq("a"))) == Seq("JobClosed"))
  }

  test("job names: [index] in any case takes the next sequence value; a name without it is kept") {
    // Each name is added to mine as the jobName override. Upper-case [INDEX] is still replaced by
    // digits, while Pipe stays as given.
    val Seq(indexed, plain) = Seq("Pipe [INDEX]", "Pipe").map(n => (job(newJobs(overrides = mine + ("jobName" -> JsString(n))).head) \ "jobName").as[String])
    assert(indexed.matches("Pipe \\d+") && plain == "Pipe")
  }
}
