// Stands in for nothing by itself: the HTTP plumbing shared by the host stand-ins (portal, ArcGIS server with its
// feature, version management, validation and GP services): a Play embedded server on a localhost port, request
// parameters from the query string, url-encoded forms and multipart forms, and JSON replies in the ArcGIS REST style
// (errors are HTTP 200 with an "error" object, as those hosts answer).
package esri.workflow.stubs.hosts

import java.nio.file.Files

import play.api.{BuiltInComponents, Mode}
import play.api.libs.json._
import play.api.mvc._
import play.core.server.{AkkaHttpServer, Server, ServerConfig}

/** An HTTP failure that the stand-ins turn into an ArcGIS-style error reply. */
case class RestError(code: Int, message: String, messageCode: Option[String] = None) extends Exception(message)

/** The parameters and uploaded files of one request. */
case class RestRequest(method: String, path: List[String], params: Map[String, String], files: Map[String, (String, String, Array[Byte])],
                       headers: Headers, baseUrl: String) {
  def get(name: String): Option[String] = params.get(name).filter(_.nonEmpty)
  def apply(name: String): String = get(name).getOrElse(throw RestError(400, s"'$name' parameter is required"))
  def json(name: String): Option[JsValue] = get(name).map { s =>
    try Json.parse(s) catch { case _: Exception => throw RestError(400, s"Unable to parse '$name' as JSON") }
  }
  def bool(name: String, default: Boolean): Boolean = get(name).map(_.equalsIgnoreCase("true")).getOrElse(default)
  def int(name: String): Option[Int] = get(name).map(s => try s.trim.toInt catch { case _: Exception => throw RestError(400, s"Invalid '$name'") })
  def token: Option[String] = get("token")
}

/** What a handler answers: JSON, or raw bytes (attachments, HTML). */
sealed trait Reply
case class JsonReply(json: JsValue) extends Reply
case class BytesReply(bytes: Array[Byte], contentType: String, fileName: Option[String]) extends Reply

object StandInServer {
  private val maxBody: Long = 512L * 1024 * 1024

  /** Starts an embedded server on `port` whose every request under `/context` is answered by `handle`. */
  def start(port: Int, context: String)(handle: RestRequest => Reply): Server = {
    val config = ServerConfig(port = Some(port), address = "127.0.0.1", mode = Mode.Test)
    AkkaHttpServer.fromRouterWithComponents(config) { components: BuiltInComponents =>
      val action = components.defaultActionBuilder(components.playBodyParsers.anyContent(Some(maxBody))) { request =>
        respond(request, context, port, handle)
      }
      val routes: PartialFunction[RequestHeader, Handler] = { case _ => action }
      routes
    }
  }

  private def respond(request: Request[AnyContent], context: String, port: Int, handle: RestRequest => Reply): Result = {
    val segments = request.path.split("/").toList.filter(_.nonEmpty).map(s => java.net.URLDecoder.decode(s, "UTF-8"))
    val query = request.queryString.collect { case (k, v) if v.nonEmpty => k -> v.head }
    val (form, files) = request.body match {
      case AnyContentAsFormUrlEncoded(data) => (data.collect { case (k, v) if v.nonEmpty => k -> v.head }, Map.empty[String, (String, String, Array[Byte])])
      case AnyContentAsMultipartFormData(mp) =>
        (mp.dataParts.collect { case (k, v) if v.nonEmpty => k -> v.head },
          mp.files.map(f => f.key -> (f.filename, f.contentType.getOrElse("application/octet-stream"), Files.readAllBytes(f.ref.path))).toMap)
      case AnyContentAsJson(js) => (js.asOpt[JsObject].map(_.fields.map { case (k, v) => k -> asParam(v) }.toMap).getOrElse(Map()), Map.empty[String, (String, String, Array[Byte])])
      case _ => (Map.empty[String, String], Map.empty[String, (String, String, Array[Byte])])
    }
    val baseUrl = s"http://localhost:$port/$context"
    val reply: Reply = segments match {
      case `context` :: rest =>
        try handle(RestRequest(request.method, rest, query ++ form, files, request.headers, baseUrl))
        catch {
          case RestError(code, message, messageCode) => JsonReply(errorJson(code, message, messageCode))
          case e: Exception => JsonReply(errorJson(500, Option(e.getMessage).getOrElse(e.toString)))
        }
      case _ => JsonReply(errorJson(404, s"Not found: ${request.path}"))
    }
    reply match {
      case JsonReply(js) => Results.Ok(js)
      case BytesReply(bytes, contentType, fileName) =>
        val ok = Results.Ok(bytes).as(contentType)
        fileName.map(n => ok.withHeaders("Content-Disposition" -> s"""attachment; filename="$n"""")).getOrElse(ok)
    }
  }

  def asParam(v: JsValue): String = v match {
    case JsString(s) => s
    case other => other.toString
  }

  def errorJson(code: Int, message: String, messageCode: Option[String] = None): JsObject =
    Json.obj("error" -> (Json.obj("code" -> code, "message" -> message, "details" -> Json.arr()) ++
      messageCode.map(c => Json.obj("messageCode" -> c)).getOrElse(Json.obj())))

  def newId(): String = java.util.UUID.randomUUID().toString.replace("-", "")
}
