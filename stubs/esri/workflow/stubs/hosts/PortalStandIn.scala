// Stands in for the GIS portal's sharing API (http://localhost:<port>/portal/sharing/rest/...): sign-in and token
// exchange (generateToken), portals/self with its servers and users, community/self and community/users/{name}
// (users and groups from the users file), groups (search, get, userList, users, createGroup, addUsers), content items
// (search, get, data, relatedItems, addRelationship, addItem with a file, update, share, deleteItems, protect,
// unprotect), publish (creates the item's feature service on the hosting server stand-in from the uploaded schema
// file) with its job status, createService (empty or view feature services) and scheduled tasks (createTask, update,
// enable, disable, get, delete). Every other GET path answers an error, as the portal does for a path it lacks.
// Tokens expire after the minutes asked for (default 60) and resolve to the user that signed in.
//
// As the portal runs its scheduled tasks, a scheduler checks the tasks every second and runs each active task of type
// Workflow that is due: its startDate has passed, its endDate has not, it has run fewer than maxOccurrences times, it has
// not run yet in this minute, and its cron fields (minute, hour, dayOfMonth, month, dayOfWeek, in UTC; "*" and "?" take
// any value, "*/n" every n-th from the field's first value, else a number; dayOfWeek 1 is Sunday) take the current time.
// A run counts in the task's runCount and lastRunDate and calls the federated workflow server (workflowServerUrl) with a
// new token of the task's owner (X-Esri-Authorization: Bearer) and the headers X-Esri-Scheduler-TaskId and
// X-Esri-Scheduler-TaskRunId: for the parameters' operation executeStep, POST {workflowServerUrl}/{itemId}/jobs/{jobId}/action
// with the parameters' body; for createJob, POST {workflowServerUrl}/{itemId}/jobTemplates/{jobTemplateId}/job with {}.
//
// The publish call reads the uploaded item as a zip and takes its first *.json entry (or the file itself when it is
// not a zip) as the service definition:
//   {"layers":[<layer>...], "tables":[<layer>...], "editorTrackingInfo":{"enableEditorTracking":true}, "spatialReference":{..}}
// with each <layer> as FeatureServiceStore describes: {"id":0,"name":"jobs","type":"Table","fields":[{"name","type",
// "alias","length","nullable"}],"indexes":[{"name","fields","isUnique"}]}. The service takes publishParameters.name.
package esri.workflow.stubs.hosts

import java.io.ByteArrayInputStream
import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.time.{ZoneOffset, ZonedDateTime}
import java.util.concurrent.{Executors, ScheduledExecutorService, TimeUnit}
import java.util.zip.ZipInputStream

import play.api.libs.json._
import play.core.server.Server

import scala.collection.mutable

/**
 * Keeps the whole portal in memory: users and groups are read once from the users file, while
 * items, relationships, publish jobs, scheduled tasks and tokens live in maps that start empty.
 * Every request runs handle under the instance's lock; the scheduler takes the same lock only to
 * pick the due tasks, raise their counts and issue tokens, then posts to the workflow server after
 * releasing it. Each scheduler tick is wrapped in Try, because an exception escaping a fixed-rate
 * task would cancel all later runs. start must come before any request or scheduled run. stop ends
 * the scheduler and the server but leaves the maps as they are, so starting the same instance
 * again sees the earlier state.
 */
class PortalStandIn(val port: Int, usersFile: JsObject, hosting: ArcGISServerStandIn, workflowServerUrl: String, maxActiveTasks: Int) {
  val context = "portal"
  val portalUrl = s"http://localhost:$port/$context"
  private var server: Option[Server] = None

  private var scheduler: Option[ScheduledExecutorService] = None

  def start(): Unit = {
    server = Some(StandInServer.start(port, context)(r => JsonReply(synchronized(handle(r)))))
    scheduler = Some(Executors.newSingleThreadScheduledExecutor { r => val t = new Thread(r, s"portal-$port-scheduler"); t.setDaemon(true); t })
    scheduler.foreach(_.scheduleAtFixedRate(() => scala.util.Try(runDueTasks(ZonedDateTime.now(ZoneOffset.UTC))), 1, 1, TimeUnit.SECONDS))
  }
  def stop(): Unit = { scheduler.foreach(_.shutdownNow()); scheduler = None; server.foreach(_.stop()); server = None }

  private val orgId: String = (usersFile \ "orgId").asOpt[String].getOrElse("standinorg")
  private val users: Seq[JsObject] = (usersFile \ "users").as[Seq[JsObject]]
  private case class Group(id: String, var json: JsObject, members: mutable.LinkedHashMap[String, String])
  private val groups = mutable.LinkedHashMap[String, Group]()
  (usersFile \ "groups").asOpt[Seq[JsObject]].getOrElse(Nil).foreach { g =>
    val id = (g \ "id").as[String]
    val owner = (g \ "owner").as[String]
    groups(id) = Group(id, g - "members", mutable.LinkedHashMap(owner -> "owner") ++
      users.filter(u => (u \ "groups").asOpt[Seq[String]].exists(_.contains(id))).map(u => (u \ "username").as[String] -> "member").filterNot(_._1 == owner))
  }
  private case class Token(user: String, expires: Long)
  private val tokens = mutable.Map[String, Token]()
  private case class Item(id: String, var json: JsObject, var text: Option[String], var file: Option[(String, Array[Byte])], var isProtected: Boolean,
                          sharedGroups: mutable.Set[String], var access: String)
  private val items = mutable.LinkedHashMap[String, Item]()
  private val relationships = mutable.Buffer[(String, String, String)]() // (origin, destination, type)
  private val publishJobs = mutable.Map[String, (String, String)]() // jobId -> (status, message)
  private val tasks = mutable.LinkedHashMap[String, JsObject]()

  /** The user a token stands for, while it is valid. */
  def tokenUser(token: String): Option[String] = synchronized(tokens.get(token).filter(_.expires > System.currentTimeMillis()).map(_.user))

  /** Signs a user in, as generateToken with a username and password does. */
  def signIn(username: String, password: String, minutes: Int = 60): String = synchronized {
    user(username).filter(u => (u \ "password").asOpt[String].contains(password)).getOrElse(throw RestError(400, "Invalid username or password."))
    issue(username, minutes)
  }

  private def issue(username: String, minutes: Int): String = {
    val t = StandInServer.newId() + StandInServer.newId()
    tokens(t) = Token(canonical(username), System.currentTimeMillis() + minutes * 60000L)
    t
  }

  private def user(name: String): Option[JsObject] = users.find(u => (u \ "username").as[String].equalsIgnoreCase(name))
  private def canonical(name: String): String = user(name).map(u => (u \ "username").as[String]).getOrElse(name)
  private def caller(r: RestRequest): String = r.token.map(t => tokenUser(t).getOrElse(throw RestError(498, "Invalid token.")))
    .getOrElse(throw RestError(499, "Token Required"))
  private def userGroups(name: String): Seq[Group] = groups.values.filter(_.members.contains(name)).toSeq
  private def groupJson(g: Group): JsObject = g.json ++ Json.obj("id" -> g.id, "owner" -> g.members.find(_._2 == "owner").map(_._1))

  private def userJson(u: JsObject, self: Boolean, withExtensions: Boolean): JsObject = {
    val name = (u \ "username").as[String]
    val base = u - "password" - "groups" - "userLicenseTypeExtensions" ++ Json.obj("orgId" -> orgId)
    val withGroups = base + ("groups" -> Json.toJson(userGroups(name).map(groupJson)))
    if (self && withExtensions) withGroups + ("userLicenseTypeExtensions" -> (u \ "userLicenseTypeExtensions").asOpt[JsValue].getOrElse(Json.arr())) else withGroups
  }

  private def page[T](all: Seq[T], r: RestRequest, defaultNum: Int): (Seq[T], JsObject) = {
    val start = math.max(1, r.int("start").getOrElse(1))
    val num = r.int("num").getOrElse(defaultNum)
    val slice = all.slice(start - 1, start - 1 + num)
    (slice, Json.obj("total" -> all.size, "start" -> start, "num" -> num, "nextStart" -> (if (start - 1 + num < all.size) start + num else -1)))
  }

  /** Terms of a search query: field:"value" or field:value pairs and bare words, joined by AND. */
  private def terms(q: String): Seq[(Option[String], String)] =
    """(?:(\w+):)?(?:"([^"]*)"|([^\s()"]+))""".r.findAllMatchIn(q).map(m => (Option(m.group(1)), Option(m.group(2)).getOrElse(m.group(3))))
      .filterNot { case (f, v) => f.isEmpty && Set("AND", "OR").contains(v) }.toSeq

  private def canSee(name: String, i: Item): Boolean = (i.json \ "owner").as[String] == name || i.access == "public" || (i.access == "org" && name.nonEmpty) ||
    i.sharedGroups.exists(g => groups.get(g).exists(_.members.contains(name)))

  private def item(id: String, name: String): Item = items.get(id).filter(canSee(name, _))
    .getOrElse(throw RestError(400, "Item does not exist or is inaccessible.", Some("CONT_0001")))
  private def owned(owner: String, id: String, name: String): Item = {
    val i = item(id, name)
    if (!(i.json \ "owner").as[String].equalsIgnoreCase(owner) || !owner.equalsIgnoreCase(name)) throw RestError(403, "You do not have permissions to access this resource or perform this operation.")
    i
  }
  private def itemJson(i: Item): JsObject = i.json ++ Json.obj("id" -> i.id, "protected" -> i.isProtected, "access" -> i.access, "orgId" -> orgId,
    "size" -> i.file.map(_._2.length).orElse(i.text.map(_.length)).getOrElse[Int](0))

  private def newItem(owner: String, props: JsObject, text: Option[String], file: Option[(String, Array[Byte])]): Item = {
    val id = StandInServer.newId()
    val now = System.currentTimeMillis()
    val i = Item(id, Json.obj("owner" -> owner, "created" -> now, "modified" -> now, "tags" -> Json.arr(), "typeKeywords" -> Json.arr()) ++ props ++
      file.map(f => Json.obj("name" -> f._1)).getOrElse(Json.obj()), text, file, isProtected = false, mutable.Set(), "private")
    items(id) = i
    i
  }

  private def itemProps(r: RestRequest): JsObject = JsObject(Seq("title", "type", "description", "snippet", "url", "privateUrl", "typeKeywords", "tags").flatMap { k =>
    r.get(k).map(v => k -> (if (k == "tags" || k == "typeKeywords") Json.toJson(v.split(",").map(_.trim).filter(_.nonEmpty).toSeq) else JsString(v)))
  })

  private def handle(r: RestRequest): JsValue = r.path match {
    case "sharing" :: "rest" :: rest => sharing(rest, r)
    case _ => throw RestError(404, "Not found")
  }

  private def sharing(path: List[String], r: RestRequest): JsValue = path match {
    case Nil | "info" :: Nil => Json.obj("owningSystemUrl" -> portalUrl, "authInfo" -> Json.obj("isTokenBasedSecurity" -> true, "tokenServicesUrl" -> s"$portalUrl/sharing/rest/generateToken"))
    case "generateToken" :: Nil =>
      val minutes = r.int("expiration").getOrElse(60)
      val token = (r.get("username"), r.get("password")) match {
        case (Some(u), Some(p)) => signIn(u, p, minutes)
        case _ => issue(caller(r), minutes)
      }
      Json.obj("token" -> token, "expires" -> tokens(token).expires, "ssl" -> false)
    case "portals" :: "self" :: rest =>
      rest match {
        case Nil =>
          val me = r.token.map(_ => caller(r))
          Json.obj("id" -> orgId, "name" -> (usersFile \ "orgName").asOpt[String].getOrElse[String]("Stand-in organization"), "isPortal" -> true,
            "portalHostname" -> s"localhost:$port/$context") ++ me.flatMap(user).map(u => Json.obj("user" -> userJson(u, self = true, withExtensions = false))).getOrElse(Json.obj())
        case "servers" :: Nil =>
          caller(r)
          Json.obj("servers" -> Json.arr(
            Json.obj("id" -> "hosting", "name" -> s"localhost:${hosting.port}", "url" -> hosting.baseUrl, "adminUrl" -> hosting.baseUrl, "isHosted" -> true,
              "serverType" -> "ArcGIS", "serverRole" -> "HOSTING_SERVER", "serverFunction" -> ""),
            Json.obj("id" -> "workflow", "name" -> "workflow", "url" -> workflowServerUrl, "adminUrl" -> workflowServerUrl, "isHosted" -> false,
              "serverType" -> "ArcGIS", "serverRole" -> "FEDERATED_SERVER", "serverFunction" -> (usersFile \ "workflowServerFunction").asOpt[String].getOrElse[String]("WorkflowServer"))))
        case "users" :: Nil =>
          caller(r)
          val (slice, paging) = page(users, r, 100)
          paging + ("users" -> Json.toJson(slice.map(userJson(_, self = false, withExtensions = false))))
        case _ => throw RestError(400, "Invalid URL")
      }
    case "community" :: rest => community(rest, r, caller(r))
    case "search" :: Nil =>
      val me = caller(r)
      val ts = terms(r.get("q").getOrElse(""))
      // Unlike the portal's search, which matches words inside fields and honours OR, a bare word
      // here must equal a whole title, name, id or tag, ignoring case. Because OR is dropped,
      // every term must hold: "web" does not find the title "Web Map", and "a OR b" finds only
      // items that match both a and b.
      val found = items.values.filter(canSee(me, _)).filter { i =>
        ts.forall {
          case (None, v) => Seq("title", "name", "id").exists(k => (i.json \ k).asOpt[String].exists(_.equalsIgnoreCase(v)) || i.id == v) ||
            (i.json \ "tags").asOpt[Seq[String]].exists(_.exists(_.equalsIgnoreCase(v)))
          case (Some("id"), v) => i.id == v
          case (Some("orgid"), v) => v == orgId
          case (Some(f), v) => (i.json \ f).asOpt[JsValue].exists {
            case JsString(s) => s.equalsIgnoreCase(v)
            case JsArray(a) => a.exists(_.asOpt[String].exists(_.equalsIgnoreCase(v)))
            case other => other.toString == v
          }
        }
      }.toSeq
      val (slice, paging) = page(found, r, 10)
      paging ++ Json.obj("query" -> r.get("q"), "results" -> slice.map(itemJson))
    case "content" :: "items" :: id :: rest =>
      // Without a token only public items are seen, as an anonymous visitor sees them.
      val me = r.token.map(_ => caller(r)).getOrElse("")
      val i = item(id, me)
      rest match {
        case Nil => itemJson(i)
        // An item that holds only an uploaded file answers {} here, while the portal's data
        // endpoint returns the file itself.
        case "data" :: Nil => i.text.map(t => scala.util.Try(Json.parse(t)).getOrElse(JsString(t))).getOrElse(Json.obj())
        case "relatedItems" :: Nil =>
          val forward = !r.get("direction").contains("reverse")
          val related = relationships.filter { case (o, d, t) => r.get("relationshipType").forall(_.split(",").contains(t)) && (if (forward) o == id else d == id) }
            .map { case (o, d, _) => if (forward) d else o }.flatMap(x => items.get(x).filter(canSee(me, _))).map(itemJson)
          Json.obj("total" -> related.size, "relatedItems" -> related)
        case _ => throw RestError(400, "Invalid URL")
      }
    case "content" :: "users" :: owner :: rest => content(owner, rest, r, caller(r))
    case other => throw RestError(400, s"Invalid URL: ${other.mkString("/")}")
  }

  private def community(path: List[String], r: RestRequest, me: String): JsValue = path match {
    case "self" :: Nil => userJson(user(me).get, self = true, withExtensions = r.bool("returnUserLicenseTypeExtensions", false))
    case "users" :: name :: Nil => userJson(user(name).getOrElse(throw RestError(400, "User not found", Some("COM_0019"))), self = name.equalsIgnoreCase(me), withExtensions = false)
    case "groups" :: Nil =>
      val ts = terms(r.get("q").getOrElse(""))
      val found = groups.values.filter { g =>
        val j = groupJson(g)
        ts.forall {
          case (Some("orgid"), v) => v == orgId
          case (Some("id"), v) => g.id == v
          case (Some(f), v) => (j \ f).asOpt[String].exists(_.equalsIgnoreCase(v))
          case (None, v) => (j \ "title").asOpt[String].exists(_.toLowerCase.contains(v.toLowerCase))
        }
      }.toSeq
      val (slice, paging) = page(found, r, 10)
      paging ++ Json.obj("query" -> r.get("q"), "results" -> slice.map(groupJson))
    case "createGroup" :: Nil =>
      val title = r("title")
      if (groups.values.exists(g => (g.json \ "title").asOpt[String].exists(_.equalsIgnoreCase(title)) && g.members.get(me).contains("owner")))
        throw RestError(400, s"You already have a group named '$title'. Try a different name.")
      val g = Group(StandInServer.newId(), itemProps(r) - "type" ++ Json.obj("title" -> title, "access" -> r.get("access").getOrElse[String]("private"),
        "isInvitationOnly" -> r.bool("isInvitationOnly", false), "created" -> System.currentTimeMillis()), mutable.LinkedHashMap(me -> "owner"))
      groups(g.id) = g
      Json.obj("success" -> true, "group" -> groupJson(g))
    case "groups" :: id :: rest =>
      val g = groups.getOrElse(id, throw RestError(400, "Group does not exist or is inaccessible.", Some("COM_0003")))
      rest match {
        case Nil => groupJson(g)
        case "users" :: Nil => Json.obj("owner" -> g.members.find(_._2 == "owner").map(_._1),
          "admins" -> g.members.collect { case (u, t) if t != "member" => u }, "users" -> g.members.collect { case (u, "member") => u })
        case "userList" :: Nil =>
          val (slice, paging) = page(g.members.toSeq, r, 25)
          paging + ("users" -> Json.toJson(slice.map { case (u, t) => Json.obj("username" -> u, "memberType" -> t,
            "fullName" -> user(u).flatMap(x => (x \ "fullName").asOpt[String])) }))
        case "addUsers" :: Nil =>
          if (!g.members.get(me).exists(_ != "member")) throw RestError(403, "You do not have permissions to access this resource or perform this operation.")
          val (known, unknown) = r.get("users").getOrElse("").split(",").map(_.trim).filter(_.nonEmpty).toSeq.partition(u => user(u).isDefined)
          known.map(canonical).filterNot(g.members.contains).foreach(u => g.members(u) = "member")
          Json.obj("notAdded" -> unknown)
        case _ => throw RestError(400, "Invalid URL")
      }
    case "users" :: owner :: "createTask" :: Nil =>
      if (!owner.equalsIgnoreCase(me)) throw RestError(403, "You do not have permissions to access this resource or perform this operation.")
      if (tasks.values.count(t => (t \ "owner").as[String] == me && (t \ "active").as[Boolean]) >= maxActiveTasks)
        throw RestError(400, "User already has maximum number of allowed active scheduled tasks by the system.", Some("COM_1195"))
      val id = StandInServer.newId()
      tasks(id) = taskFields(r, Json.obj("id" -> id, "owner" -> me, "title" -> r("title"), "active" -> true, "created" -> System.currentTimeMillis()))
      Json.obj("success" -> true, "taskId" -> id)
    case "users" :: owner :: "tasks" :: Nil => Json.obj("tasks" -> tasks.values.filter(t => (t \ "owner").as[String].equalsIgnoreCase(owner)))
    case "users" :: owner :: "tasks" :: id :: rest =>
      val t = tasks.get(id).filter(t => (t \ "owner").as[String].equalsIgnoreCase(owner) && owner.equalsIgnoreCase(me))
        .getOrElse(throw RestError(400, "Task does not exist or is inaccessible."))
      rest match {
        case Nil => t
        case "update" :: Nil => tasks(id) = taskFields(r, t); Json.obj("success" -> true, "taskId" -> id)
        case "enable" :: Nil => tasks(id) = t + ("active" -> JsBoolean(true)); Json.obj("success" -> true, "taskId" -> id)
        case "disable" :: Nil => tasks(id) = t + ("active" -> JsBoolean(false)); Json.obj("success" -> true, "taskId" -> id)
        case "delete" :: Nil => tasks.remove(id); Json.obj("success" -> true, "taskId" -> id)
        case _ => throw RestError(400, "Invalid URL")
      }
    case _ => throw RestError(400, "Invalid URL")
  }

  private def taskFields(r: RestRequest, t: JsObject): JsObject = {
    val cron = Seq("minute", "hour", "dayOfMonth", "month", "dayOfWeek").map(k => k -> r.get(k).orElse((t \ "cronSchedule" \ k).asOpt[String]).getOrElse("*"))
    val end = r.get("endDate").map(d => Json.obj("endDate" -> d.toLong)).orElse(r.int("maxOccurrences").map(m => Json.obj("maxOccurrences" -> m)))
    (t - (if (end.isDefined) "endDate" else "") - (if (end.isDefined) "maxOccurrences" else "")) ++
      JsObject(Seq("type", "itemId", "title").flatMap(k => r.get(k).map(k -> JsString(_)))) ++
      r.get("startDate").map(s => Json.obj("startDate" -> s.toLong)).getOrElse(Json.obj()) ++
      r.json("parameters").map(p => Json.obj("parameters" -> p)).getOrElse(Json.obj()) ++
      Json.obj("cronSchedule" -> JsObject(cron.map { case (k, v) => k -> JsString(v) }), "modified" -> System.currentTimeMillis()) ++ end.getOrElse(Json.obj())
  }

  /** The path under the workflow server that a Workflow task's operation calls, and the body it sends */
  private def operation(t: JsObject): Option[(String, JsValue)] = {
    val p = (t \ "parameters").asOpt[JsObject].getOrElse(Json.obj())
    val call = (p \ "operation").asOpt[String] match {
      case Some("executeStep") => (p \ "jobId").asOpt[String].map(j => s"jobs/$j/action")
      case Some("createJob") => (p \ "jobTemplateId").asOpt[String].map(j => s"jobTemplates/$j/job")
      case _ => None
    }
    call.map(c => (s"${(t \ "itemId").as[String]}/$c", (p \ "body").asOpt[JsValue].getOrElse(Json.obj())))
  }

  private val cronFields: Seq[(String, Int, ZonedDateTime => Int)] = Seq(("minute", 0, _.getMinute), ("hour", 0, _.getHour),
    ("dayOfMonth", 1, _.getDayOfMonth), ("month", 1, _.getMonthValue), ("dayOfWeek", 1, _.getDayOfWeek.getValue % 7 + 1))
  private def takes(field: String, first: Int, value: Int): Boolean =
    field == "*" || field == "?" || (if (field.startsWith("*/")) (value - first) % field.drop(2).toInt == 0 else field.toInt == value)

  private def due(t: JsObject, now: ZonedDateTime): Boolean = {
    val millis = now.toInstant.toEpochMilli
    (t \ "active").as[Boolean] && (t \ "type").asOpt[String].contains("Workflow") && operation(t).isDefined &&
      (t \ "startDate").asOpt[Long].forall(_ <= millis) && (t \ "endDate").asOpt[Long].forall(millis <= _) &&
      (t \ "maxOccurrences").asOpt[Int].forall((t \ "runCount").asOpt[Int].getOrElse(0) < _) &&
      !(t \ "lastRunDate").asOpt[Long].exists(_ / 60000 == millis / 60000) &&
      cronFields.forall { case (k, first, value) => takes((t \ "cronSchedule" \ k).as[String], first, value(now)) }
  }

  private lazy val http = HttpClient.newHttpClient()

  /** Runs the tasks that are due: counts each run, then calls the workflow server as the task's owner with the scheduler's headers */
  private def runDueTasks(now: ZonedDateTime): Unit = {
    val runs = synchronized {
      tasks.values.filter(t => scala.util.Try(due(t, now)).getOrElse(false)).toSeq.map { t =>
        val id = (t \ "id").as[String]
        tasks(id) = t ++ Json.obj("runCount" -> ((t \ "runCount").asOpt[Int].getOrElse(0) + 1), "lastRunDate" -> now.toInstant.toEpochMilli)
        (id, operation(t).get, issue((t \ "owner").as[String], 60))
      }
    }
    runs.foreach { case (id, (path, body), token) =>
      http.sendAsync(HttpRequest.newBuilder(URI.create(s"$workflowServerUrl/$path")).header("Content-Type", "application/json")
        .header("X-Esri-Authorization", s"Bearer $token").header("X-Esri-Scheduler-TaskId", id)
        .header("X-Esri-Scheduler-TaskRunId", StandInServer.newId()).POST(HttpRequest.BodyPublishers.ofString(Json.stringify(body))).build(),
        HttpResponse.BodyHandlers.discarding())
    }
  }

  private def content(owner: String, path: List[String], r: RestRequest, me: String): JsValue = {
    if (!owner.equalsIgnoreCase(me)) throw RestError(403, "You do not have permissions to access this resource or perform this operation.")
    path match {
      case "addItem" :: Nil =>
        val file = r.files.get("file").map(f => (f._1, f._3))
        val i = newItem(canonical(owner), itemProps(r), r.get("text"), file)
        Json.obj("success" -> true, "id" -> i.id, "folder" -> "")
      case "addRelationship" :: Nil =>
        owned(owner, r("originItemId"), me); item(r("destinationItemId"), me)
        relationships += ((r("originItemId"), r("destinationItemId"), r("relationshipType")))
        Json.obj("success" -> true)
      case "deleteItems" :: Nil =>
        Json.obj("results" -> r("items").split(",").map(_.trim).filter(_.nonEmpty).map { id =>
          scala.util.Try(owned(owner, id, me)).toOption match {
            case Some(i) if !i.isProtected => delete(i); Json.obj("itemId" -> id, "success" -> true)
            case Some(_) => Json.obj("itemId" -> id, "success" -> false, "error" -> Json.obj("code" -> 400, "message" -> "Unable to delete item. Delete protection is turned on."))
            case None => Json.obj("itemId" -> id, "success" -> false, "error" -> Json.obj("code" -> 400, "message" -> "Item does not exist or is inaccessible."))
          }
        }.toSeq)
      case "items" :: id :: rest =>
        val i = owned(owner, id, me)
        rest match {
          case "update" :: Nil =>
            i.json = i.json ++ itemProps(r) + ("modified" -> JsNumber(System.currentTimeMillis()))
            r.get("text").foreach(t => i.text = Some(t))
            r.files.get("file").foreach(f => i.file = Some((f._1, f._3)))
            Json.obj("success" -> true, "id" -> id)
          case "share" :: Nil =>
            val asked = r.get("groups").getOrElse("").split(",").map(_.trim).filter(_.nonEmpty).toSeq
            val (ok, refused) = asked.partition(g => groups.get(g).exists(_.members.contains(me)))
            i.sharedGroups ++= ok
            i.access = if (r.bool("everyone", false)) "public" else if (r.bool("org", false)) "org" else i.access
            Json.obj("notSharedWith" -> refused, "itemId" -> id)
          case "unshare" :: Nil =>
            i.sharedGroups --= r.get("groups").getOrElse("").split(",").map(_.trim)
            Json.obj("notUnsharedFrom" -> Json.arr(), "itemId" -> id)
          case "protect" :: Nil => i.isProtected = true; Json.obj("success" -> true)
          case "unprotect" :: Nil => i.isProtected = false; Json.obj("success" -> true)
          case "delete" :: Nil =>
            if (i.isProtected) throw RestError(400, "Unable to delete item. Delete protection is turned on.")
            delete(i); Json.obj("success" -> true, "itemId" -> id)
          case "status" :: jobId :: Nil =>
            val (status, message) = publishJobs.getOrElse(jobId, throw RestError(400, s"Job $jobId not found"))
            Json.obj("status" -> status, "statusMessage" -> message, "itemId" -> id)
          case _ => throw RestError(400, "Invalid URL")
        }
      // Unlike the portal, which publishes in the background and first reports the job as
      // processing, the service is created before this reply. The first status call for the jobId
      // therefore already gives completed, or failed with the creation error's message.
      case "publish" :: Nil =>
        val source = owned(owner, r("itemid"), me)
        val params = r.json("publishParameters").flatMap(_.asOpt[JsObject]).getOrElse(throw RestError(400, "'publishParameters' parameter is required"))
        val name = (params \ "name").asOpt[String].getOrElse((source.json \ "title").as[String])
        if (hosting.store.service("Hosted", name).isDefined) throw RestError(400, s"Service name '$name' already exists for '$orgId'")
        val definition = schemaDefinition(source)
        val jobId = StandInServer.newId()
        val created = scala.util.Try(hosting.store.createService("Hosted", name, definition ++ Json.obj("description" -> (params \ "description").asOpt[String],
          "maxRecordCount" -> (params \ "maxRecordCount").asOpt[Int].getOrElse[Int](2000), "capabilities" -> (params \ "layerInfo" \ "capabilities").asOpt[String]), isView = false))
        val url = hosting.serviceUrl("Hosted", name)
        val serviceItem = newItem(canonical(owner), Json.obj("title" -> name, "type" -> "Feature Service", "url" -> url, "privateUrl" -> url,
          "typeKeywords" -> Json.arr("Hosted Service")), None, None)
        relationships += ((source.id, serviceItem.id, "Service2Data"))
        publishJobs(jobId) = if (created.isSuccess) ("completed", "") else ("failed", created.failed.get.getMessage)
        Json.obj("services" -> Json.arr(Json.obj("type" -> "Feature Service", "serviceurl" -> url, "encodedServiceURL" -> url, "jobId" -> jobId,
          "serviceItemId" -> serviceItem.id, "success" -> true, "size" -> source.file.map(_._2.length).getOrElse[Int](0))))
      case "createService" :: Nil =>
        val params = r.json("createParameters").flatMap(_.asOpt[JsObject]).getOrElse(throw RestError(400, "'createParameters' parameter is required"))
        val name = (params \ "name").as[String]
        val isView = r.bool("isView", (params \ "isView").asOpt[Boolean].getOrElse(false))
        if (hosting.store.service("Hosted", name).isDefined) throw RestError(400, s"Service name '$name' already exists for '$orgId'")
        hosting.store.createService("Hosted", name, params - "name", isView)
        val url = hosting.serviceUrl("Hosted", name)
        val i = newItem(canonical(owner), Json.obj("title" -> name, "type" -> "Feature Service", "url" -> url, "privateUrl" -> url,
          "typeKeywords" -> (Seq("Hosted Service") ++ (if (isView) Seq("View Service") else Nil))), None, None)
        Json.obj("encodedServiceURL" -> url, "itemId" -> i.id, "name" -> name, "serviceItemId" -> i.id, "serviceurl" -> url, "size" -> -1,
          "success" -> true, "type" -> "Feature Service", "isView" -> isView)
      case _ => throw RestError(400, "Invalid URL")
    }
  }

  /** Deleting a feature service item deletes its service on the hosting server too. */
  private def delete(i: Item): Unit = {
    items.remove(i.id)
    relationships --= relationships.filter(x => x._1 == i.id || x._2 == i.id)
    if ((i.json \ "type").asOpt[String].contains("Feature Service"))
      (i.json \ "url").asOpt[String].filter(_.startsWith(hosting.baseUrl)).foreach { url =>
        val parts = url.stripPrefix(hosting.baseUrl + "/rest/services/").split("/")
        hosting.store.service(parts(0), parts(1)).foreach(hosting.store.deleteService)
      }
  }

  private def schemaDefinition(source: Item): JsObject = {
    val (fileName, bytes) = source.file.getOrElse(throw RestError(400, "The item has no file to publish"))
    val text = if (bytes.length > 1 && bytes(0) == 'P' && bytes(1) == 'K') {
      val zip = new ZipInputStream(new ByteArrayInputStream(bytes))
      try Iterator.continually(zip.getNextEntry).takeWhile(_ != null).find(_.getName.toLowerCase.endsWith(".json"))
        .map(_ => new String(zip.readAllBytes(), "UTF-8")).getOrElse(throw RestError(400, s"$fileName holds no .json schema definition"))
      finally zip.close()
    } else new String(bytes, "UTF-8")
    Json.parse(text).asOpt[JsObject].getOrElse(throw RestError(400, s"$fileName is not a schema definition"))
  }
}
