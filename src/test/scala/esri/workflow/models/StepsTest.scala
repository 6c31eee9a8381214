package esri.workflow.models

import esri.workflow.{BehindLicence, WorkflowJobs}
import org.scalatest.funsuite.AnyFunSuite
import play.api.libs.json._
import play.api.libs.ws.WSClient
import esri.workflow.models.steps.StepReturnValue

import scala.collection.JavaConverters._

/** Steps that JobActionExecutor runs against the host stand-ins, each in a job of its own diagram, begun behind the licence check. */
class StepsTest extends AnyFunSuite with WorkflowJobs {
  /** A path to the next step, which it assigns to the test's user */
  private def path(next: String, expression: Option[String] = None) = Json.obj("nextStep" -> next, "points" -> Json.arr(), "ports" -> Json.arr(),
    "assignedType" -> "User", "assignedTo" -> "admin", "notifications" -> Json.arr()) ++ expression.fold(Json.obj())(e => Json.obj("expression" -> e))
  /** A step that goes on to the next steps by itself once it has run */
  private def step(id: String, actionType: String, args: JsValue, paths: JsObject*) = Json.obj("id" -> id, "name" -> s"Step $id", "automatic" -> false,
    "proceedNext" -> true, "canSkip" -> false, "position" -> "0,0", "shape" -> 1, "action" -> Json.obj("actionType" -> actionType, "args" -> args), "paths" -> paths)
  /**
   * The common last step; paths name it by its id, "end".
   */
  private val end = BehindLicence.Bodies.step("end")
  /** A job of a new template whose first step s is this one, followed by end; its step s run */
  private def running(name: String, actionType: String, args: JsValue, more: Seq[JsObject] = Seq(end), paths: Seq[JsObject] = Seq(path("end")),
                      client: Option[Client] = None, sources: Seq[JsObject] = Nil): String = {
    // `create` answers with job ids, and one job is expected, hence `head`.
    val id = create(template(name, step("s", actionType, args, paths: _*) +: more, sources)).head
    // The subscription and a 500 ms pause come before Run, so the client is already listening when
    // the step asks for information.
    client.foreach { c => c.send(Json.obj("msgType" -> "subscribe", "jobIds" -> Seq(id))); Thread.sleep(500) }
    // The Run action must report exactly one status, "Success", for the one step s.
    assert(statuses(action(id, "Run", Seq("s"))) == Seq("Success"))
    id
  }
  /**
   * Takes the first progress record of the step that has output and parses it as JSON; JsNull when
   * none has any.
   */
  private def output(jobId: String, stepId: String): JsValue = await(db.jobsDB.getJobProgressByStep(jobId, stepId)(ctx))
    .flatMap(_.stepOutput).headOption.map(Json.parse).getOrElse(JsNull)

  test("question: the client is asked over the WebSocket, its answer chooses the path by the return value") {
    val client = new Client
    try {
      // The two responses carry the values 1 and 2, and the paths below test $retVal against them.
      val args = Json.obj("question" -> "Ready?", "questionResponses" -> Json.obj(
        "yes" -> Json.obj("displayName" -> "Yes", "value" -> 1, "order" -> 0), "no" -> Json.obj("displayName" -> "No", "value" -> 2, "order" -> 1)))
      val id = running("Question", "Question", args, Seq(end, BehindLicence.Bodies.step("redo")),
        Seq(path("end", Some("$retVal == 1")), path("redo", Some("$retVal == 2"))), Some(client))
      // Waits until some message carries the question text, proving the client was asked.
      eventually(client.all.exists(m => (m \ "message" \ "question").asOpt[String].contains("Ready?")), client.all)
      // Trace: answering 2 makes $retVal 2, so only the "$retVal == 2" path matches and the job
      // goes to "redo" rather than "end".
      client.send(Json.obj("msgType" -> "StepInformation", "message" -> Json.obj("jobId" -> id, "stepId" -> "s", "questionResponse" -> 2)))
      eventually(current(id) == Seq("redo"))
    } finally client.stop()
  }

  test("send email: GreenMail receives it from the item's SMTP settings") {
    val smtp = BehindLicence.hosts.smtp
    // The item's settings are posted as propName/value pairs, with the port of the local GreenMail
    // server.
    val settings = Seq("smtpServer" -> "localhost", "smtpPort" -> BehindLicence.hosts.smtpPort.toString, "smtpDefaultSenderEmail" -> "workflow@localhost")
    assert(call("POST", s"$item/settings", Some(Json.obj("settings" -> settings.map { case (k, v) => Json.obj("propName" -> k, "value" -> v) })))._1 == 200)
    val id = running("Email", "Email", Json.obj("to" -> Seq("crew@localhost"), "subject" -> "Inspection due", "body" -> "Please inspect"))
    // Waits up to 20000 ms for at least one message.
    assert(smtp.waitForIncomingEmail(20000, 1))
    val mail = smtp.getReceivedMessages.find(_.getSubject == "Inspection due").get
    // The sender is the configured default sender, and the recipient list is exactly the step's
    // "to".
    assert(mail.getAllRecipients.map(_.toString).toSeq == Seq("crew@localhost") && mail.getFrom.head.toString == "workflow@localhost")
    eventually(current(id) == Seq("end"))
  }

  test("web request: a local URL answers, the step succeeds without outputs (advanced licence)") {
    val args = Json.obj("requestType" -> "GET", "baseUrl" -> s"${BehindLicence.hosts.portalUrl}/sharing/rest/portals/self",
      "queryParams" -> Seq(Json.obj("key" -> "f", "value" -> "json"), Json.obj("key" -> "token", "value" -> adminToken)),
      "outputValues" -> Seq(Json.obj("key" -> "org", "value" -> "$.id")))
    val id = running("Web request", "WebRequest", args)
    eventually(current(id) == Seq("end"))
    // the outputs are parsed only with an advanced licence, which the licence check refuses
    assert(output(id, "s") == Json.obj("returnValue" -> "S000001"))
  }

  test("create job: a child job of the step's template") {
    // `template` answers with the new template's id, which is both the step's argument and the
    // expected job_template_id.
    val childTemplate = template("Child", Seq(end))
    val id = running("Create job", "CreateJob", Json.obj("jobTemplateId" -> childTemplate, "createChild" -> true, "createDependency" -> false))
    eventually(current(id) == Seq("end"))
    // Searches for jobs whose parent_job is this job, asking only for the job_template_id column.
    val found = call("POST", s"$item/jobs/search", Some(Json.obj("q" -> s"parent_job = '$id'", "fields" -> Seq("job_template_id"), "start" -> 0, "num" -> 10)))._2
    // Exactly one child, of the child template.
    assert((found \ "results").as[Seq[Seq[String]]] == Seq(Seq(childTemplate)), found)
  }

  /** A data source with validation rules: a service of the data server that a user registers as a portal item with its URLs */
  private lazy val parcels = {
    // One point layer with a double field "area" and a validation rule matching area <= 0.
    val layers = Json.parse("""[{"id":0,"name":"parcels","type":"Feature Layer","geometryType":"esriGeometryPoint",
      |"fields":[{"name":"area","type":"esriFieldTypeDouble"}],"validationRules":[{"name":"area","where":"area <= 0"}]}]""".stripMargin)
    val ws = app.injector.instanceOf[WSClient]
    val url = (await(ws.url(s"${BehindLicence.hosts.dataUrl}/rest/admin/createService").post(Map("f" -> "json", "token" -> adminToken,
      "folder" -> "Sources", "name" -> "StepParcels", "definition" -> Json.obj("layers" -> layers).toString))).json \ "serviceurl").as[String]
    // Registers that service as a portal item, with the same URL as public and private URL.
    val added = await(ws.url(s"${BehindLicence.hosts.portalUrl}/sharing/rest/content/users/admin/addItem").post(Map("f" -> "json", "token" -> adminToken,
      "title" -> "Parcels", "type" -> "Feature Service", "url" -> url, "privateUrl" -> url))).json
    // Lazy: the first test to use it creates the service and the item, and later tests reuse them
    // within this suite instance.
    Json.obj("name" -> "Parcels", "url" -> s"${BehindLicence.hosts.portalUrl}/home/item.html?id=${(added \ "id").as[String]}", "sourceType" -> "FeatureService")
  }

  test("GP service: the GP stand-in's job runs on the step's parameters, its count is the return value") {
    // The step's return value is the GP result named "count", computed on a=2 and b=3.5.
    val args = Json.obj("geoprocessingServiceUrl" -> Json.obj("value" -> s"${BehindLicence.hosts.dataUrl}/rest/services/Tools/Calc/GPServer/Sum"),
      "stepReturnValue" -> Json.obj("name" -> "count"),
      "geoprocessingServiceParameters" -> Json.obj("a" -> Json.obj("value" -> "2"), "b" -> Json.obj("value" -> "3.5")))
    // Ending at "end" means the count was 2; any other value would take the "other" path.
    val id = running("GP", "GPService", args, Seq(end, BehindLicence.Bodies.step("other")), Seq(path("end", Some("$retVal == 2")), path("other", Some("$retVal != 2"))))
    eventually(current(id) == Seq("end"), output(id, "s"))
    // The outputs must include one named "sum".
    assert((output(id, "s") \ "outputs").as[Seq[JsObject]].exists(o => (o \ "name").asOpt[String].contains("sum")), output(id, "s"))
  }

  test("create version and cleanup: a version of the job on the data source, deleted again by cleanup") {
    // The cleanup step deletes the job's versions and then goes on to end.
    val cleanup = step("c", "Cleanup", Json.obj("jobVersions" -> true), path("end"))
    // The version step needs the job's data source, so the template carries parcels.
    val id = running("Versions", "CreateVersion", Json.obj("accessPermission" -> Json.obj("value" -> "Private")), Seq(cleanup, end), Seq(path("c")), sources = Seq(parcels))
    // After s, the job waits at c, which is not automatic, until c is run.
    eventually(current(id) == Seq("c"), output(id, "s"))
    val versions = (job(id) \ "activeVersions").as[Seq[JsObject]]
    // The version is named after its owner, "admin", then the job's name.
    assert(versions.map(v => (v \ "name").as[String]) == Seq(s"admin.${(job(id) \ "jobName").as[String]}"))
    assert(statuses(action(id, "Run", Seq("c"))) == Seq("Success"))
    eventually(current(id) == Seq("end"), output(id, "c"))
    // After cleanup the job lists no active versions.
    assert((job(id) \ "activeVersions").as[Seq[JsObject]].isEmpty)
  }

  /** A client step: the client is asked over the WebSocket and answers; gives the job once its step s is done */
  private def answered(name: String, actionType: String, args: JsValue, answer: JsObject, more: JsObject*): String = {
    val client = new Client
    try {
      val id = running(name, actionType, args, client = Some(client))
      // Waits for a request for information about this job, not about another one.
      eventually(client.all.exists(m => (m \ "msgType").asOpt[String].contains("StepInfoRequired") && (m \ "message" \ "jobId").asOpt[String].contains(id)), client.all)
      for (a <- answer +: more) {
        // Each answer is merged into a message naming the job and step s, and answers go out 500
        // ms apart, in order.
        client.send(Json.obj("msgType" -> "StepInformation", "message" -> (Json.obj("jobId" -> id, "stepId" -> "s") ++ a)))
        Thread.sleep(500)
      }
      eventually(current(id) == Seq("end"), (await(db.jobsDB.getLatestJobProgress(id)(ctx)), client.all))
      // The step's stored return value must be STEP_SUCCESS, whatever the kind of step.
      assert((output(id, "s") \ "returnValue").as[String] == StepReturnValue.STEP_SUCCESS, name)
      // The client is stopped in the finally block even when an assertion fails.
      id
    } finally client.stop()
  }

  test("update job properties: the client's values are stored on the job") {
    val name = "n" * 200 // as long as a job name may be
    val id = answered("Job properties", "JobProperties", Json.obj("prompt" -> "Notes?", "fieldProperties" -> Seq("jobs.notes", "jobs.job_name")),
      Json.obj("propertyResponses" -> Seq(Json.obj("identifier" -> "jobs.notes", "value" -> "from the step"), Json.obj("identifier" -> "jobs.job_name", "value" -> name))))
    // Both requested fields are written, including the 200-character name.
    assert((job(id) \ "notes").as[String] == "from the step" && (job(id) \ "jobName").as[String] == name)
  }

  test("update related properties: the client's values become a new row of the job's 1:M table; a value of the wrong type is refused") {
    def property(name: String, dataType: String) = Json.obj("propertyName" -> name, "propertyAlias" -> name, "propertyOrder" -> 0, "dataType" -> dataType,
      "fieldLength" -> 50, "required" -> false, "editable" -> true, "visible" -> true)
    // A one-to-many table with a text field and an integer field, which the step fills by their
    // table-qualified names.
    val table = Json.obj("tableName" -> "stepvisits", "tableAlias" -> "Visits", "tableOrder" -> 0, "relationshipType" -> "OneToMany",
      "extendedPropertyDefinitions" -> Seq(property("note", "String"), property("visitors", "Integer")))
    // The step runs in Create mode, so each answer adds a row.
    val templateId = template("Related", Seq(step("s", "JobProperties1M", Json.obj("prompt" -> "Visit?", "stepMode" -> "Create",
      "fieldProperties" -> Seq("stepvisits.note", "stepvisits.visitors")), path("end")), end), more = Json.obj("extendedPropertyTableDefinitions" -> Seq(table)))
    // One client serves both jobs; the inner helper subscribes it to each new job.
    val client = new Client
    /** A job whose step s the client answers with these visitors; gives the job */
    def answered(visitors: JsValue): String = {
      // Unlike the outer helper, this one returns right after answering, so each caller waits for
      // its own outcome.
      val id = create(templateId).head
      client.send(Json.obj("msgType" -> "subscribe", "jobIds" -> Seq(id))); Thread.sleep(500)
      assert(statuses(action(id, "Run", Seq("s"))) == Seq("Success"))
      eventually(client.all.exists(m => (m \ "msgType").asOpt[String].contains("StepInfoRequired") && (m \ "message" \ "jobId").asOpt[String].contains(id)), client.all)
      client.send(Json.obj("msgType" -> "StepInformation", "message" -> Json.obj("jobId" -> id, "stepId" -> "s", "propertyResponses" -> Seq(
        Json.obj("identifier" -> "stepvisits.note", "value" -> "visited"), Json.obj("identifier" -> "stepvisits.visitors", "value" -> visitors)))))
      id
    }
    try {
      val id = answered(JsString("2"))
      eventually(current(id) == Seq("end"), output(id, "s"))
      // Trace: the text "2" is stored in the integer field as the number 2, so the row's values
      // print as "visited" (quoted) and 2.
      assert((job(id) \ "relatedProperties" \\ "value").map(_.toString).toSet == Set("\"visited\"", "2"), job(id))
      // "two" cannot become an integer.
      val refused = answered(JsString("two"))
      // The refusal reaches the client as a StepError for that job.
      eventually(client.all.exists(m => (m \ "msgType").asOpt[String].contains("StepError") && (m \ "message" \ "jobId").asOpt[String].contains(refused)), client.all)
      // No row is written for the refused answer.
      assert((job(refused) \ "relatedProperties" \\ "value").isEmpty, job(refused))
    } finally client.stop()
  }

  test("define location: the client's geometry becomes the job's location") {
    val args = Json.obj("name" -> "Parcel", "itemType" -> "Map", "geometryType" -> "Polygon", "userPrompt" -> "Draw it", "methodType" -> "Draw", "isArcade" -> false)
    // A 10 by 10 square whose last point repeats the first, closing the ring.
    val ring = Seq(Seq(0, 0), Seq(0, 10), Seq(10, 10), Seq(10, 0), Seq(0, 0))
    // The location is sent as a JSON string, not as an object.
    val id = answered("Location", "DefineLocation", args,
      Json.obj("failed" -> false, "location" -> Json.obj("rings" -> Seq(ring), "spatialReference" -> Json.obj("wkid" -> 102100)).toString))
    // The job is flagged as having a location, and its location route answers.
    assert((job(id) \ "hasLocation").as[Int] == 1 && call("GET", s"$item/jobs/$id/location")._1 == 200)
  }

  test("open app, Pro mapping, Pro GP (handled in Pro, then its outputs) and attachment: the client's answers finish the step") {
    answered("Open app", "OpenApp", Json.obj("appUrl" -> Json.obj("value" -> "http://localhost/app"), "openInNewBrowser" -> false),
      Json.obj("openAppResponse" -> true))
    answered("Pro mapping", "ProMappingAndTask", Json.obj("zoomToLocation" -> false), Json.obj("proMappingResponse" -> true))
    // This step takes two answers: first that Pro handled the tool, then its property responses.
    answered("Pro GP", "ProGPTool", Json.obj("toolboxType" -> "System", "toolbox" -> "analysis", "toolName" -> "Buffer", "visible" -> true,
      "parameters" -> Json.arr(), "isGPLogAttached" -> false), Json.obj("proGPHandled" -> true), Json.obj("propertyResponses" -> Json.arr()))
    // An empty answer object is enough to finish the attachment step.
    answered("Attachment", "Attachment", Json.obj("folder" -> "docs", "userPrompt" -> "Attach", "acceptEmbedded" -> true, "acceptLinked" -> false,
      "acceptedFileTypes" -> "", "viewExisting" -> false, "editExisting" -> false), Json.obj())
  }

  test("survey: the record that the client's survey viewed is the step's output") {
    val id = answered("Survey", "Survey", Json.obj("surveyId" -> "survey1", "name" -> "Inspection", "portalType" -> "Current", "surveyMode" -> "View",
      "surveyRecordType" -> "Latest", "relationshipType" -> "OneToMany"),
      Json.obj("surveyResponse" -> Json.obj("surveyId" -> "survey1", "portalType" -> "Current", "surveyMode" -> "View", "globalId" -> "{0A1B}")))
    // The outputs hold exactly one value, the globalId of the viewed record.
    assert((output(id, "s") \ "outputs" \\ "value").map(_.as[String]) == Seq("{0A1B}"), output(id, "s"))
  }

  test("data quality rules: the validation stand-in counts the features that break a rule") {
    // The URL of the same service that parcels creates.
    val url = BehindLicence.hosts.data.serviceUrl("Sources", "StepParcels")
    // Evaluated for its effect: it makes sure the service exists before features are added.
    parcels
    // Trace: areas 5 and -1 against the rule area <= 0; only -1 breaks it, so one error is
    // expected.
    await(app.injector.instanceOf[WSClient].url(s"$url/0/addFeatures").post(Map("f" -> "json", "token" -> adminToken,
      "features" -> """[{"attributes":{"area":5},"geometry":{"x":1,"y":1}},{"attributes":{"area":-1},"geometry":{"x":2,"y":2}}]""")))
    // The selected source is the portal item id, taken from after "id=" in the parcels URL.
    val id = running("Quality", "DataQualityRules", Json.obj("evaluationTypes" -> Seq("validationRules"), "selectedSources" -> Seq((parcels \ "url").as[String].split("id=").last),
      "dataExtent" -> "EntireDataset", "versioningOption" -> "Default", "isAsync" -> false, "evaluateJobVersionOnly" -> false))
    eventually(current(id) == Seq("end"), output(id, "s"))
    // The count may come back as a number or as text.
    assert((output(id, "s") \ "outputs").as[Seq[JsObject]].exists(o => (o \ "name").asOpt[String].contains("errorsIdentified") &&
      (o \ "value").asOpt[JsValue].exists(v => v == JsNumber(1) || v == JsString("1"))), output(id, "s"))
  }

  test("a scheduled step: activated by the step before it, it is held until its schedule's time, then runs once released") {
    // Held for one day, with no offset, from the time the step is activated.
    val scheduled = step("later", "Manual", Json.obj(), path("end")) + ("schedule" -> Json.obj("scheduleType" -> "Duration",
      "timeDuration" -> Json.obj("days" -> 1, "offset" -> 0)))
    // s leads to the scheduled step, which leads to end.
    val id = create(template("Scheduled", Seq(step("s", "Manual", Json.obj(), path("later")), scheduled, end))).head
    // the manual step s, without a question, finishes by itself once it runs
    assert(statuses(action(id, "Run", Seq("s"))) == Seq("Success"))
    eventually(current(id) == Seq("later"))
    // Holds are listed only when asked for with holds=true.
    val release = (job(id, "?holds=true") \ "currentSteps" \ 0 \ "scheduledRelease").as[String]
    // toHours truncates and time has passed since activation, so for example 23 h 59 min gives 23.
    val hours = java.time.Duration.between(java.time.ZonedDateTime.now(), java.time.ZonedDateTime.parse(release)).toHours
    assert(hours == 23 || hours == 24, release)
    // Running before the release time answers Held, not Success.
    assert(statuses(action(id, "Run", Seq("later"))) == Seq("Held"))
    // Once the hold is released, the same Run succeeds.
    assert(statuses(action(id, "ReleaseHold", Seq("later"))) == Seq("Success") && statuses(action(id, "Run", Seq("later"))) == Seq("Success"))
  }

  test("path rules: no expression matches any return value; an expression must give a boolean on the return value; none without a return value") {
    val executor = app.injector.instanceOf[JobActionExecutor]
    // The job only gives the filter its context; its one step is never run.
    val job = await(db.jobsDB.getJob(create(template("Paths", Seq(end))).head)(ctx))
    def filter(expression: Option[String], retVal: Option[Any]) = executor.pathFilter(job, orgInfo.user, expression = expression, maybeRetVal = retVal)(ctx)
    // With no expression every path matches, even when there is no return value.
    assert(filter(None, Some("anything")) && filter(None, None))
    // An expression needs a return value; with none, the path does not match.
    assert(filter(Some("$retVal == 1"), Some(1)) && !filter(Some("$retVal == 1"), Some(2)) && !filter(Some("$retVal == 1"), None))
    // An or of two literal comparisons matches STEP_FAILED.
    assert(filter(Some("$retVal == 'S000001' || $retVal == 'F000001'"), Some(StepReturnValue.STEP_FAILED)))
    // A result that is not a boolean and an expression that does not parse both give false rather
    // than an exception.
    assert(!filter(Some("$retVal"), Some(1)) && !filter(Some("1 +"), Some(1)))
    // pathMatches does not turn a blank expression into false: it throws.
    assertThrows[esri.workflow.exceptions.InvalidArgumentException](executor.pathMatches(job, orgInfo.user, maybeExpression = Some(" "), returnValue = 1)(ctx))
  }
}
