// Stands in for an ArcGIS server federated with the portal: the hosting server that keeps the workflow item's hosted
// feature services, and the servers of the data sources that steps reach. Under http://localhost:<port>/server it
// serves rest/services (folders and services), .../<folder>/<name>/FeatureServer with its layers (backed by
// FeatureServiceStore), .../VersionManagementServer (versions of the service: create, versions/{guid}, startReading,
// stopReading, delete), .../ValidationServer (evaluate, sync or async with a status URL), .../GPServer/<task>
// (execute, submitJob, jobs/{id}, jobs/{id}/results/{name}, jobs/{id}/cancel), the admin definition calls under
// rest/admin/services/.../FeatureServer[/{layer}], admin/services/<folder>/<name>.FeatureServer (the table map) and
// admin/data/findItems (the JDBC connection of the H2 database, reached through its TCP server).
//
// Hosted services answer requests that carry the configured webgisServerTrustKey header or a portal token; the
// others answer anyone, but a token given must be one the portal handed out.
//
// The GP task: whatever its name, it computes from the parameters it is sent (all but f, token, env:*):
//   count (GPLong) = how many there are, sum (GPDouble) = the sum of the numeric ones, text (GPString) = the
//   non-numeric ones joined by spaces in name order, allNumeric (GPBoolean). A "delaySeconds" parameter keeps a
//   submitted job executing for that long, so that status polling and cancel can be seen.
package esri.workflow.stubs.hosts

import java.time.{Instant, ZoneOffset}
import java.util.UUID

import play.api.libs.json._
import play.core.server.Server

import scala.collection.mutable
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future

class ArcGISServerStandIn(val port: Int, val store: FeatureServiceStore, val trustKey: String, tokenUser: String => Option[String], jdbcUrl: => String) {
  val context = "server"
  val baseUrl = s"http://localhost:$port/$context"
  private var server: Option[Server] = None

  def start(): Unit = server = Some(StandInServer.start(port, context)(handle))
  def stop(): Unit = { server.foreach(_.stop()); server = None }

  def serviceUrl(folder: String, name: String): String = s"$baseUrl/rest/services/$folder/$name/FeatureServer"

  // version guid -> version; a version's readers are its open sessions
  private case class Version(service: String, name: String, guid: String, access: String, owner: String, created: Long, readers: mutable.Set[String])
  private val versions = mutable.Map[String, Version]()
  private case class Evaluation(id: String, submitted: Long, var updated: Long, var result: Option[JsObject])
  private val evaluations = mutable.Map[String, Evaluation]()
  private case class GPJobState(id: String, inputs: Map[String, String], started: Long, delayMs: Long, var cancelled: Boolean)
  private val gpJobs = mutable.Map[String, GPJobState]()

  private def authorise(r: RestRequest, hosted: Boolean): Option[String] = {
    val user = r.token.map(t => tokenUser(t).getOrElse(throw RestError(498, "Invalid token.")))
    val trusted = r.headers.get("webgisServerTrustKey").contains(trustKey)
    if (hosted && !trusted && user.isEmpty) throw RestError(499, "Token Required")
    user
  }

  private def svc(folder: String, name: String) = store.service(folder, name).getOrElse(throw RestError(404, s"Service $folder/$name not found"))

  private def handle(r: RestRequest): Reply = r.path match {
    case Nil => JsonReply(Json.obj("currentVersion" -> 11.1, "name" -> "ArcGIS server stand-in"))
    case "rest" :: "info" :: Nil => JsonReply(Json.obj("currentVersion" -> 11.1, "authInfo" -> Json.obj("isTokenBasedSecurity" -> true)))
    // The root listing always answers an empty services array beside the folder names, whereas an
    // ArcGIS Server root also lists the services kept directly in the root folder.
    case "rest" :: "services" :: Nil => JsonReply(Json.obj("currentVersion" -> 11.1, "folders" -> store.synchronized(store.services.values.map(_.folder).toSeq.distinct),
      "services" -> Json.arr()))
    case "rest" :: "services" :: folder :: Nil => authorise(r, hosted = false); JsonReply(Json.obj("currentVersion" -> 11.1, "folders" -> Json.arr(),
      "services" -> store.synchronized(store.services.values.filter(_.folder.equalsIgnoreCase(folder)).map(s => Json.obj("name" -> s"${s.folder}/${s.name}", "type" -> "FeatureServer")).toSeq)))
    case "rest" :: "services" :: folder :: name :: kind :: rest =>
      val user = authorise(r, folder.equalsIgnoreCase("Hosted"))
      kind match {
        case "FeatureServer" => featureServer(svc(folder, name), rest, r, user)
        case "VersionManagementServer" => JsonReply(versionManagement(svc(folder, name), rest, r, user))
        case "ValidationServer" => JsonReply(validation(svc(folder, name), rest, r))
        case "GPServer" => JsonReply(gp(rest, r))
        case other => throw RestError(400, s"Unsupported service type $other")
      }
    case "rest" :: "admin" :: "services" :: folder :: name :: "FeatureServer" :: rest =>
      authorise(r, hosted = true)
      val s = svc(folder, name)
      val (layerId, op) = rest match {
        case op :: Nil => (None, op)
        case id :: op :: Nil => (Some(id.toInt), op)
        case _ => throw RestError(400, "Invalid admin URL")
      }
      val d = r.json(op).flatMap(_.asOpt[JsObject]).getOrElse(throw RestError(400, s"'$op' parameter is required"))
      JsonReply(op match {
        case "addToDefinition" => store.addToDefinition(s, layerId, d)
        case "updateDefinition" => store.updateDefinition(s, layerId, d)
        case "deleteFromDefinition" => store.deleteFromDefinition(s, layerId, d)
        case other => throw RestError(400, s"Unsupported operation $other")
      })
    case "admin" :: "services" :: folder :: nameAndType :: Nil if nameAndType.endsWith(".FeatureServer") =>
      authorise(r, hosted = true)
      val s = svc(folder, nameAndType.stripSuffix(".FeatureServer"))
      JsonReply(Json.obj("serviceName" -> s.name, "type" -> "FeatureServer", "jsonProperties" -> Json.obj("layers" -> JsObject(s.layers.values.toSeq.map(l =>
        l.id.toString -> Json.obj("id" -> l.id, "name" -> l.name, "adminLayerInfo" -> Json.obj("tableName" -> s"${store.dbName}.${s.schema}.${l.table}")))))))
    case "admin" :: "data" :: "findItems" :: Nil =>
      authorise(r, hosted = true)
      val items = if (r.get("parentPath").forall(_ == "/enterpriseDatabases")) Seq(Json.obj("path" -> "/enterpriseDatabases/hostedDatastore", "type" -> "egdb",
        "info" -> Json.obj("dataStoreConnectionType" -> "shared", "isManaged" -> true, "JDBCConnection" -> Json.obj(
          "driverClassName" -> "org.h2.Driver", "url" -> jdbcUrl, "username" -> store.user, "password" -> store.password)))) else Nil
      JsonReply(Json.obj("items" -> items))
    case "rest" :: "admin" :: "createService" :: Nil | "admin" :: "createService" :: Nil =>
      authorise(r, hosted = true)
      val s = store.createService(r.get("folder").getOrElse("Hosted"), r("name"), r.json("definition").flatMap(_.asOpt[JsObject]).getOrElse(Json.obj()), r.bool("isView", false))
      JsonReply(Json.obj("success" -> true, "serviceurl" -> serviceUrl(s.folder, s.name)))
    case _ => throw RestError(404, s"Not found: ${r.path.mkString("/")}")
  }

  // ------------------------------------------------------------------------------------------------ FeatureServer

  private def featureServer(s: store.Service, rest: List[String], r: RestRequest, user: Option[String]): Reply = {
    val fsUrl = serviceUrl(s.folder, s.name)
    rest match {
      // hasVersionedData is always false here, although the same service also answers
      // VersionManagementServer calls; a branch-versioned service on ArcGIS Server reports true.
      case Nil => JsonReply(Json.obj("currentVersion" -> 11.1, "serviceDescription" -> (s.json \ "description").asOpt[String].getOrElse[String](""),
        "hasVersionedData" -> false, "supportsApplyEditsWithGlobalIds" -> true, "maxRecordCount" -> s.maxRecordCount,
        "capabilities" -> (s.json \ "capabilities").asOpt[String].getOrElse[String]("Create,Delete,Query,Update,Editing"),
        "spatialReference" -> (s.json \ "spatialReference").asOpt[JsObject].getOrElse[JsObject](Json.obj("wkid" -> 102100, "latestWkid" -> 3857)),
        "initialExtent" -> (s.json \ "initialExtent").asOpt[JsObject], "isView" -> s.isView,
        "editorTrackingInfo" -> (s.json \ "editorTrackingInfo").asOpt[JsObject].getOrElse[JsObject](Json.obj("enableEditorTracking" -> false)),
        "layers" -> s.layers.values.filter(_.hasGeometry).map(summary), "tables" -> s.layers.values.filterNot(_.hasGeometry).map(summary)))
      case "applyEdits" :: Nil => JsonReply(store.applyEdits(s, None, r, user))
      case "uploads" :: "upload" :: Nil =>
        val (fileName, contentType, bytes) = r.files.get("file").getOrElse(throw RestError(400, "'file' is required"))
        val id = UUID.randomUUID().toString
        store.synchronized(store.uploads(id) = (fileName, contentType, bytes))
        JsonReply(Json.obj("success" -> true, "item" -> Json.obj("itemID" -> id, "itemName" -> fileName, "description" -> JsNull,
          "date" -> System.currentTimeMillis(), "committed" -> true)))
      case id :: Nil => JsonReply(layerInfo(s, s.layer(id.toInt)))
      case id :: op :: Nil =>
        val layerId = id.toInt
        JsonReply(op match {
          case "query" => store.query(s, layerId, r)
          case "addFeatures" => store.addFeatures(s, layerId, r, user)
          case "updateFeatures" => store.updateFeatures(s, layerId, r, user)
          case "deleteFeatures" => store.deleteFeatures(s, layerId, r)
          case "calculate" => store.calculate(s, layerId, r)
          case "applyEdits" => store.applyEdits(s, Some(layerId), r, user)
          case "queryAttachments" => store.queryAttachments(s, layerId, r, s"$fsUrl/$layerId")
          case other => throw RestError(400, s"Unsupported operation $other")
        })
      case id :: oid :: "attachments" :: attachmentId :: Nil => store.attachment(s, id.toInt, oid.toLong, attachmentId.toLong)
      case _ => throw RestError(404, "Not found")
    }
  }

  private def summary(l: store.Layer): JsObject = Json.obj("id" -> l.id, "name" -> l.name, "type" -> (l.json \ "type").asOpt[String]) ++
    (l.json \ "geometryType").asOpt[String].map(g => Json.obj("geometryType" -> g)).getOrElse(Json.obj())

  private def layerInfo(s: store.Service, l: store.Layer): JsObject = {
    val systemIndexes = Seq(Json.obj("name" -> s"pk_${l.table}", "fields" -> l.oidField, "isUnique" -> true, "isAscending" -> true, "description" -> "")) ++
      l.globalIdField.map(g => Json.obj("name" -> s"gid_${l.table}", "fields" -> g, "isUnique" -> true, "isAscending" -> true, "description" -> ""))
    (l.json - "validationRules" - "calculationRules" - "topologyRules" - "adminLayerInfo") ++ Json.obj("objectIdField" -> l.oidField,
      "globalIdField" -> l.globalIdField.getOrElse[String](""), "hasAttachments" -> l.hasAttachments, "isView" -> l.isView,
      "maxRecordCount" -> s.maxRecordCount, "supportsStatistics" -> true, "supportsAdvancedQueries" -> true,
      "indexes" -> (systemIndexes ++ (l.json \ "indexes").asOpt[Seq[JsObject]].getOrElse(Nil))) ++
      (if (l.hasGeometry) Json.obj("extent" -> Json.obj("spatialReference" -> store.spatialReference(s, l))) else Json.obj())
  }

  // ------------------------------------------------------------------------------------------------ versions

  private def versionJson(v: Version) = Json.obj("versionName" -> v.name, "versionGuid" -> s"{${v.guid}}", "access" -> v.access,
    "versionOwner" -> v.owner, "creationDate" -> v.created, "isBeingRead" -> v.readers.nonEmpty)

  private def versionManagement(s: store.Service, rest: List[String], r: RestRequest, user: Option[String]): JsObject = versions.synchronized {
    val key = s"${s.folder}/${s.name}".toLowerCase
    def find(guid: String) = versions.get(guid.stripPrefix("{").stripSuffix("}").toUpperCase).filter(_.service == key)
      .getOrElse(throw RestError(404, s"Version $guid not found"))
    rest match {
      case Nil => Json.obj("currentVersion" -> 11.1, "defaultVersionName" -> "sde.DEFAULT")
      case "versionInfos" :: Nil => Json.obj("versions" -> versions.values.filter(_.service == key).map(versionJson))
      case "create" :: Nil =>
        val owner = user.getOrElse("anonymous")
        val name = s"$owner.${r("versionName")}"
        if (versions.values.exists(v => v.service == key && v.name.equalsIgnoreCase(name))) throw RestError(400, s"Version $name already exists")
        val access = r.get("accessPermission").getOrElse("public").toLowerCase
        if (!Set("public", "protected", "private").contains(access)) throw RestError(400, s"Invalid accessPermission $access")
        val v = Version(key, name, UUID.randomUUID().toString.toUpperCase, access, owner, System.currentTimeMillis(), mutable.Set())
        versions(v.guid) = v
        Json.obj("versionInfo" -> versionJson(v), "success" -> true)
      case "delete" :: Nil =>
        val name = r("versionName")
        val v = versions.values.find(v => v.service == key && (v.name.equalsIgnoreCase(name) || v.name.split("\\.", 2).last.equalsIgnoreCase(name)))
        val session = r.get("sessionID")
        val deletable = v.exists(x => (x.readers -- session).isEmpty && (user.isEmpty || user.contains(x.owner) || x.access == "public"))
        if (deletable) versions.remove(v.get.guid)
        Json.obj("success" -> deletable)
      case "versions" :: guid :: Nil => versionJson(find(guid))
      case "versions" :: guid :: "startReading" :: Nil => find(guid).readers += r("sessionID"); Json.obj("success" -> true)
      case "versions" :: guid :: "stopReading" :: Nil =>
        val v = find(guid)
        if (!v.readers.remove(r("sessionID"))) throw RestError(400, "The session is not reading this version")
        Json.obj("success" -> true)
      case _ => throw RestError(404, "Not found")
    }
  }

  // ------------------------------------------------------------------------------------------------ validation

  private def validation(s: store.Service, rest: List[String], r: RestRequest): JsObject = rest match {
    // Evaluation here ignores any gdbVersion, sessionID or extent it is sent. It writes no error
    // features: it runs each rule's SQL over the whole layer and reports only the total count.
    case "evaluate" :: _ =>
      val types = r.json("evaluationType").flatMap(_.asOpt[Seq[String]]).getOrElse(Seq("validationRules"))
        .map(t => Seq("validationRules", "calculationRules", "topologyRules").find(_.equalsIgnoreCase(t)).getOrElse(t))
      val e = Evaluation(UUID.randomUUID().toString.replace("-", ""), System.currentTimeMillis(), System.currentTimeMillis(), None)
      def run(): JsObject = {
        val errors = store.evaluateRules(s, types)
        val result = Json.obj("moment" -> Instant.now().atOffset(ZoneOffset.UTC).toString, "errorsIdentified" -> errors, "success" -> true)
        evaluations.synchronized { e.result = Some(result); e.updated = System.currentTimeMillis() }
        result
      }
      if (r.bool("async", false)) {
        evaluations.synchronized(evaluations(e.id) = e)
        Future(run())
        Json.obj("statusUrl" -> s"${serviceUrl(s.folder, s.name).replace("FeatureServer", "ValidationServer")}/jobs/${e.id}")
      } else run()
    case "jobs" :: id :: Nil =>
      val e = evaluations.synchronized(evaluations.getOrElse(id, throw RestError(404, s"Job $id not found")))
      def time(ms: Long) = Instant.ofEpochMilli(ms).atOffset(ZoneOffset.UTC).toString
      val times = Json.obj("submissionTime" -> time(e.submitted), "lastUpdatedTime" -> time(e.updated))
      e.result.map(res => res ++ times + ("status" -> JsString("Completed"))).getOrElse(times + ("status" -> JsString("Executing")))
    case _ => throw RestError(404, "Not found")
  }

  // ------------------------------------------------------------------------------------------------ GP

  private def compute(inputs: Map[String, String]): Seq[JsObject] = {
    val numbers = inputs.values.flatMap(v => scala.util.Try(BigDecimal(v.trim)).toOption)
    val text = inputs.toSeq.sortBy(_._1).map(_._2).filter(v => scala.util.Try(BigDecimal(v.trim)).isFailure)
    Seq(Json.obj("paramName" -> "count", "dataType" -> "GPLong", "value" -> inputs.size),
      Json.obj("paramName" -> "sum", "dataType" -> "GPDouble", "value" -> numbers.sum),
      Json.obj("paramName" -> "text", "dataType" -> "GPString", "value" -> text.mkString(" ")),
      Json.obj("paramName" -> "allNumeric", "dataType" -> "GPBoolean", "value" -> (numbers.size == inputs.size)))
  }

  private def jobJson(j: GPJobState): JsObject = {
    // A job here is never waiting, queued or failed. It is executing until delayMs has passed
    // since submission and has succeeded after that, unless it was cancelled while it ran.
    val status = if (j.cancelled) "esriJobCancelled" else if (System.currentTimeMillis() - j.started < j.delayMs) "esriJobExecuting" else "esriJobSucceeded"
    val results = if (status == "esriJobSucceeded") Json.obj("results" -> JsObject(compute(j.inputs).map(o => (o \ "paramName").as[String] ->
      Json.obj("paramUrl" -> s"results/${(o \ "paramName").as[String]}")))) else Json.obj()
    Json.obj("jobId" -> j.id, "jobStatus" -> status, "inputs" -> j.inputs,
      "messages" -> Seq(Json.obj("type" -> "esriJobMessageTypeInformative", "description" -> s"Submitted with ${j.inputs.size} parameters"))) ++ results
  }

  private def gp(rest: List[String], r: RestRequest): JsObject = {
    val inputs = r.params.filterNot { case (k, _) => Set("f", "token", "delaySeconds").contains(k) || k.startsWith("env:") }
    def job(id: String) = gpJobs.synchronized(gpJobs.getOrElse(id, throw RestError(400, s"Job $id not found")))
    rest match {
      case task :: Nil => Json.obj("name" -> task, "executionType" -> "esriExecutionTypeAsynchronous", "parameters" -> compute(Map()).map(o =>
        Json.obj("name" -> (o \ "paramName").as[String], "dataType" -> (o \ "dataType").as[String], "direction" -> "esriGPParameterDirectionOutput")))
      case _ :: "execute" :: Nil => Json.obj("results" -> compute(inputs), "messages" -> Json.arr())
      case _ :: "submitJob" :: Nil =>
        val j = GPJobState("j" + UUID.randomUUID().toString.replace("-", ""), inputs, System.currentTimeMillis(),
          r.get("delaySeconds").map(d => (BigDecimal(d) * 1000).toLong).getOrElse(0L), cancelled = false)
        gpJobs.synchronized(gpJobs(j.id) = j)
        jobJson(j) + ("jobStatus" -> JsString("esriJobSubmitted")) - "results"
      case _ :: "jobs" :: id :: Nil => jobJson(job(id))
      case _ :: "jobs" :: id :: "cancel" :: Nil =>
        val j = job(id)
        // Cancel moves a running job straight to esriJobCancelled, where ArcGIS Server passes
        // through esriJobCancelling first; a job that has already succeeded is left as it is.
        if ((jobJson(j) \ "jobStatus").as[String] == "esriJobExecuting") j.cancelled = true
        jobJson(j)
      case _ :: "jobs" :: id :: "results" :: name :: Nil =>
        val j = job(id)
        if ((jobJson(j) \ "jobStatus").as[String] != "esriJobSucceeded") throw RestError(400, s"Job $id has no results")
        compute(j.inputs).find(o => (o \ "paramName").as[String] == name).getOrElse(throw RestError(400, s"No result $name"))
      case _ => throw RestError(404, "Not found")
    }
  }
}
