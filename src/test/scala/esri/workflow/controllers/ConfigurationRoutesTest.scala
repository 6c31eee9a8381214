/*
 * Drives the configuration routes against one workflow item through the call helper: job
 * templates, diagrams and their versions, email templates, lookups, roles, groups, settings and
 * saved searches. Each test creates what it needs with POST, reads it back with GET, updates it
 * and deletes it, comparing status codes and JSON bodies. Two private helpers serve the diagram
 * tests: missing recognises a deleted diagram or version by its InvalidDiagramException, and
 * eventually polls for changes that appear after a delay. The last test reads ConfigDB directly to
 * see a setting as stored and as served.
 */
package esri.workflow.controllers

import esri.workflow.BehindLicence
import esri.workflow.da.ConfigDB
import esri.workflow.da.featureLayer.RequestContext
import org.scalatest.funsuite.AnyFunSuite
import play.api.libs.json._

import scala.concurrent.Await
import scala.concurrent.duration._

/** ConfigurationController's jobs through router.Routes, behind the licence check, against one workflow item. */
class ConfigurationRoutesTest extends AnyFunSuite with BehindLicence {
  import BehindLicence.Bodies._

  /**
   * The lazy val builds the path on first use inside a test, not when the suite is constructed.
   */
  private lazy val item = s"/workflow/${BehindLicence.itemId}"

  test("job templates: create, get, list filtered by sharing, update, share, delete refused while a job uses it; table definitions") {
    // The job template needs an active diagram, and only its id is kept.
    val diagramId = (call("POST", s"$item/diagrams", Some(diagram("For templates", active = true)))._2 \ "diagramId").as[String]
    val (created, body) = call("POST", s"$item/jobTemplates", Some(jobTemplate("Inspection", diagramId)))
    assert(created == 200, body)
    val id = (body \ "jobTemplateId").as[String]
    val (got, template) = call("GET", s"$item/jobTemplates/$id")
    // defaultPriorityName reads Medium here; the update below changes it to High.
    assert(got == 200 && (template \ "jobTemplateName").as[String] == "Inspection" && (template \ "defaultPriorityName").as[String] == "Medium")

    // Collects every jobTemplateId in a list response, at any depth.
    val ids = (_: JsValue) \ "jobTemplates" \\ "jobTemplateId"
    // worker is a second signed-in user, and its listing shows whether sharing hides the template.
    val worker = BehindLicence.signIn("worker")
    assert(ids(call("GET", s"$item/jobTemplates", token = worker)._2).contains(JsString(id)))
    val admins = BehindLicence.adminGroupId
    // Once the template is shared with the administrators' group only, the worker's listing loses
    // it while the admin's listing keeps it.
    assert(call("POST", s"$item/jobTemplates/$id/share", Some(Json.obj("groupIds" -> Seq(admins)))) == (200, Json.obj("success" -> true)))
    assert(call("GET", s"$item/jobTemplates/$id/share") == (200, Json.obj("groupIds" -> Seq(admins))))
    assert(!ids(call("GET", s"$item/jobTemplates", token = worker)._2).contains(JsString(id)))
    assert(ids(call("GET", s"$item/jobTemplates")._2).contains(JsString(id)))

    // The update sends a whole template body with a new name and High priority, and both changes
    // are read back.
    assert(call("POST", s"$item/jobTemplates/$id/update", Some(jobTemplate("Inspection 2", diagramId) + ("defaultPriorityName" -> JsString("High")))) ==
      (200, Json.obj("success" -> true)))
    val updated = call("GET", s"$item/jobTemplates/$id")._2
    assert((updated \ "jobTemplateName").as[String] == "Inspection 2" && (updated \ "defaultPriorityName").as[String] == "High")
    // The item's tableDefinitions list must be empty, so no template created earlier in this test
    // may define extended property tables.
    assert((call("GET", s"$item/tableDefinitions")._2 \ "tableDefinitions").as[Seq[JsValue]].isEmpty)

    // addJob puts a job on the template, so the delete is refused with a 500 and that exact
    // message. removeJobs clears the job so the second delete passes, and the template then
    // answers 404.
    BehindLicence.addJob(id, diagramId)
    val (refused, error) = call("DELETE", s"$item/jobTemplates/$id")
    assert(refused == 500 && (error \ "error" \ "message").as[String] == s"Job template $id was not deleted, job template used in jobs")
    BehindLicence.removeJobs(id)
    assert(call("DELETE", s"$item/jobTemplates/$id") == (200, Json.obj("success" -> true)))
    assert(call("GET", s"$item/jobTemplates/$id")._1 == 404)
  }

  test("diagrams: create, get, get by version, update with and without deleting the draft, delete a version, delete") {
    // The new diagram is inactive, and its version -1 reads back the name Review.
    val id = (call("POST", s"$item/diagrams", Some(diagram("Review", active = false)))._2 \ "diagramId").as[String]
    assert((call("GET", s"$item/diagrams")._2 \ "diagrams").as[Seq[JsObject]].exists(d => (d \ "diagramId").as[String] == id))
    assert((call("GET", s"$item/diagrams/$id/-1")._2 \ "diagramName").as[String] == "Review")

    // Sends the diagram as active together with deleteDraft. With false, version -1 stays
    // readable; with true, it disappears.
    def update(name: String, deleteDraft: Boolean) =
      call("POST", s"$item/diagrams/$id/update", Some(Json.obj("diagram" -> diagram(name, active = true), "deleteDraft" -> deleteDraft)))
    assert(update("Review 1", deleteDraft = false) == (200, Json.obj("success" -> true)))
    assert(call("GET", s"$item/diagrams/$id/-1")._1 == 200)
    assert(update("Review 2", deleteDraft = true) == (200, Json.obj("success" -> true)))
    // The draft's removal is polled, because missing only turns true once -1 answers with
    // InvalidDiagramException.
    eventually(missing(s"diagrams/$id/-1"))
    val latest = call("GET", s"$item/diagrams/$id")._2
    // After two updates, the latest is version 2, named Review 2, while version 1 keeps the name
    // Review 1 from the first update.
    assert((latest \ "diagramName").as[String] == "Review 2" && (latest \ "diagramVersion").as[Int] == 2)
    assert((call("GET", s"$item/diagrams/$id/1")._2 \ "diagramName").as[String] == "Review 1")

    // A version number on the path deletes only that version, and without one the whole diagram is
    // deleted.
    assert(call("DELETE", s"$item/diagrams/$id/1") == (200, Json.obj("success" -> true)))
    assert(missing(s"diagrams/$id/1"))
    assert(call("DELETE", s"$item/diagrams/$id") == (200, Json.obj("success" -> true)))
    assert(missing(s"diagrams/$id"))
  }

  test("templates and lookups: create, get, update, delete") {
    // Email templates are stored under the type email, and the id comes back from the create.
    val id = (call("POST", s"$item/templates/email", Some(Json.obj("templateName" -> "Notice", "templateDetails" -> "Hello <b>there</b>")))._2 \ "templateId").as[String]
    assert(call("GET", s"$item/templates/email/$id")._2 == Json.obj("templateId" -> id, "templateName" -> "Notice", "templateDetails" -> "Hello <b>there</b>"))
    assert(call("POST", s"$item/templates/email/$id/update", Some(Json.obj("templateName" -> "Notice 2", "templateDetails" -> "Bye"))) == (200, Json.obj("success" -> true)))
    // After the update, the list holds only the renamed template.
    assert(((call("GET", s"$item/templates/email")._2 \ "templates").as[Seq[JsObject]].map(t => (t \ "templateName").as[String])) == Seq("Notice 2"))
    assert(call("DELETE", s"$item/templates/email/$id")._1 == 200)
    assert((call("GET", s"$item/templates/email")._2 \ "templates").as[Seq[JsValue]].isEmpty)

    // Two lookups of type region are sent in one batch. They are sorted before comparing, so their
    // order does not matter.
    val lookups = Json.obj("lookups" -> Seq(Json.obj("lookupName" -> "North", "value" -> 1), Json.obj("lookupName" -> "South", "value" -> 2)))
    assert(call("POST", s"$item/lookups/region", Some(lookups)) == (200, Json.obj("success" -> true)))
    assert((call("GET", s"$item/lookups/region")._2 \ "lookups" \\ "lookupName").map(_.as[String]).sorted == Seq("North", "South"))
    // DELETE on the type removes all of its lookups.
    assert(call("DELETE", s"$item/lookups/region")._1 == 200)
    assert((call("GET", s"$item/lookups/region")._2 \ "lookups").as[Seq[JsValue]].isEmpty)
    // The priority lookups Low, Medium and High are present without this test adding them.
    assert((call("GET", s"$item/lookups/priority")._2 \ "lookups" \\ "lookupName").map(_.as[String]).toSet == Set("Low", "Medium", "High"))
  }

  test("roles, groups and settings: update, get, delete") {
    val role = Json.obj("description" -> "Looks at jobs", "privileges" -> Seq("JobCreate"))
    // The body's roleName Ignored is not used; the role is stored under the path name Looker, as
    // the read shows.
    assert(call("POST", s"$item/roles/Looker", Some(role + ("roleName" -> JsString("Ignored")))) == (200, Json.obj("success" -> true)))
    assert(call("GET", s"$item/roles/Looker")._2 == role + ("roleName" -> JsString("Looker")))
    // adds and deletes each take role names. Adding Looker with empty deletes leaves the group
    // with just that role.
    assert(call("POST", s"$item/groups/g0workflowusers", Some(Json.obj("adds" -> Json.obj("roles" -> Seq("Looker")), "deletes" -> Json.obj("roles" -> Seq[String]())))) == (200, Json.obj("success" -> true)))
    assert(call("GET", s"$item/groups/g0workflowusers")._2 == Json.obj("roles" -> Seq("Looker")))
    // Deleting a role answers found true rather than success.
    assert(call("DELETE", s"$item/roles/Looker") == (200, Json.obj("found" -> true)))
    assert(!(call("GET", s"$item/roles")._2 \ "roles" \\ "roleName").contains(JsString("Looker")))
    assert(call("GET", s"$item/groups/nosuchgroup")._1 == 404)

    val settings = Json.obj("settings" -> Seq(Json.obj("propName" -> "smtpServer", "value" -> "localhost"), Json.obj("propName" -> "note", "value" -> "x")))
    assert(call("POST", s"$item/settings", Some(settings)) == (200, Json.obj("success" -> true)))
    // This is a function, so each call reads the settings again and maps propName to value.
    val stored = () => (call("GET", s"$item/settings")._2 \ "settings").as[Seq[JsObject]].map(s => (s \ "propName").as[String] -> (s \ "value").as[String]).toMap
    assert(stored().get("smtpServer").contains("localhost") && stored().get("note").contains("x"))
    // A single setting is deleted by its propName.
    assert(call("DELETE", s"$item/settings/note") == (200, Json.obj("success" -> true)))
    assert(!stored().contains("note"))
  }

  test("saved searches: create, update, share, share details, delete, list by type") {
    val standard = Json.obj("searchName" -> "Open jobs", "definition" -> Json.obj("q" -> "closed=0", "start" -> 0, "num" -> 50))
    val chart = Json.obj("searchName" -> "By status", "searchType" -> "Chart", "colorRamp" -> "blue", "definition" -> Json.obj("q" -> "1=1", "start" -> 0, "num" -> 50))
    val id = (call("POST", s"$item/searches", Some(standard))._2 \ "searchId").as[String]
    val chartId = (call("POST", s"$item/searches", Some(chart))._2 \ "searchId").as[String]
    assert(call("POST", s"$item/searches/$id/update", Some(standard + ("searchName" -> JsString("My open jobs")))) == (200, Json.obj("success" -> true)))
    val names = (t: String) => (call("GET", s"$item/searches?searchType=$t")._2 \ "searches" \\ "searchName").map(_.as[String]).toSet
    assert(names("Standard") == Set("My open jobs") && names("Chart") == Set("By status") && names("All") == Set("My open jobs", "By status"))
    assert(call("POST", s"$item/searches/$id/share", Some(Json.obj("groupIds" -> Seq("g0workflowusers")))) == (200, Json.obj("success" -> true)))
    assert(call("GET", s"$item/searches/$id/share") == (200, Json.obj("groupIds" -> Seq("g0workflowusers"))))
    assert(call("DELETE", s"$item/searches/$chartId") == (200, Json.obj("success" -> true)))
    assert(names("All") == Set("My open jobs"))
    assert(call("DELETE", s"$item/searches/$id") == (200, Json.obj("success" -> true)))
    assert(call("GET", s"$item/searches/$id/share") == (200, Json.obj("groupIds" -> Seq[String]())))
  }

  /**
   * Only a 500 of type InvalidDiagramException counts as gone; any other answer, a 200 included,
   * counts as present.
   */
  private def missing(diagram: String) = call("GET", s"$item/$diagram") match {
    case (500, e) => (e \ "error" \ "type").as[String] == "InvalidDiagramException"
    case _ => false
  }

  /**
   * Tries the check up to 50 times, sleeping 100 ms after each miss, which is about 5 seconds.
   * exists stops at the first pass, and the assert fails if none passes.
   */
  private def eventually(check: => Boolean): Unit =
    assert(Iterator.iterate(0)(_ + 1).take(50).exists { _ => check || { Thread.sleep(100); false } })

  test("configuration rules: a duplicate name is refused; settings are encrypted at rest and read back plain") {
    val diagramId = (call("POST", s"$item/diagrams", Some(diagram("Unique", active = true)))._2 \ "diagramId").as[String]
    // A second diagram named Unique is refused, and only a non-200 status is checked.
    assert(call("POST", s"$item/diagrams", Some(diagram("Unique", active = true)))._1 != 200)
    assert(call("POST", s"$item/jobTemplates", Some(jobTemplate("Twice", diagramId)))._1 == 200)
    val (refused, error) = call("POST", s"$item/jobTemplates", Some(jobTemplate("Twice", diagramId)))
    // A duplicate job template name is refused with a message containing already exists.
    assert(refused != 200 && (error \ "error" \ "message").as[String].contains("already exists"))

    // encrypted true marks the value for encryption at rest.
    val secret = Json.obj("settings" -> Seq(Json.obj("propName" -> "smtpPassword", "value" -> "s3cret", "encrypted" -> true)))
    assert(call("POST", s"$item/settings", Some(secret)) == (200, Json.obj("success" -> true)))
    // The settings route masks the encrypted value as ***** and keeps the encrypted flag.
    assert((call("GET", s"$item/settings")._2 \ "settings").as[Seq[JsObject]].contains(Json.obj("propName" -> "smtpPassword", "value" -> "*****", "encrypted" -> true)))
    val configDB = app.injector.instanceOf[ConfigDB]
    val ctx = RequestContext(adminToken, BehindLicence.itemId)
    // With useCache = false, the stored row is read, and it must hold something other than the
    // plain password.
    val stored = Await.result(configDB.getSettings(ctx, useCache = false), 1.minute).find(_.propName == "smtpPassword").flatMap(_.value)
    assert(stored.exists(_ != "s3cret"))
    // getSettings with its default useCache returns the plain s3cret, so a read through ConfigDB
    // gives back the original value.
    assert(Await.result(configDB.getSettings(ctx), 1.minute).find(_.propName == "smtpPassword").flatMap(_.value).contains("s3cret"))
  }
}
