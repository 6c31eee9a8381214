/*
 * Wraps the portal's sharing/rest content endpoints to read, search, create, update, share, delete
 * and delete-protect items. Every method follows the same path: it resolves the portal base URL
 * through portalUrlProvider, builds the endpoint URL, gets a request builder from ws.url (itself a
 * Future), adds the portal secret key as a "serverKey" header, and sends a GET or form POST with
 * f=json and the caller's token. The response JSON goes through getCheckedJson before any field is
 * read. Methods differ in whether a missing field throws, gives None, or gives false.
 */
package esri.workflow.models.portal

import java.nio.file.Paths

import akka.Done
import akka.stream.scaladsl.{FileIO, Source}
import com.google.inject.ImplementedBy
import esri.workflow.WorkflowConstants
import esri.workflow.exceptions.PortalException
import esri.workflow.models.rest.PortalType
import esri.workflow.utils.JsonHelpers._
import esri.workflow.utils.PortalTokenHelper
import esri.workflow.utils.arcgisClient.ArcGISClient
import play.api.libs.json._
import play.api.libs.ws._
import play.api.mvc.MultipartFormData.{DataPart, FilePart}
import play.api.{Environment, Logger}

import scala.concurrent.{ExecutionContext, Future}

/**
 * Guice uses PortalContentClientImpl when a PortalContentClient is injected and no explicit
 * binding exists; that class supplies the abstract members below.
 */
@ImplementedBy(classOf[PortalContentClientImpl])
trait PortalContentClient {

  protected val ws: ArcGISClient
  protected val portalUrlProvider: PortalUrlProvider
  protected val portalTokenHelper: PortalTokenHelper
  protected val env: Environment
  /**
   * Drives every map and flatMap in the for-comprehensions below, including the chaining of the
   * two Futures from getPortalUrl and ws.url.
   */
  protected implicit val ec:ExecutionContext

  private implicit val logger: Logger = Logger(this.getClass)

  /**
   * Puts the token and f=json straight into the URL string and reads only the "status" field,
   * which is validated as a JobStatus and passed to handleJsError.
   */
  def getJobStatus(owner:String, itemId:String, jobId:String, token:String):Future[JobStatus] = {
    for {
      portalUrl <- portalUrlProvider.getPortalUrl
      serverKey = portalTokenHelper.getPortalSecretKey
      fullUrl = s"$portalUrl/sharing/rest/content/users/$owner/items/$itemId/status/$jobId?f=json&token=$token"
      _ = logger.trace(s"Checking job $jobId status @ $fullUrl")
      client <- ws.url(fullUrl)
      response <- client.withHttpHeaders("serverKey" -> serverKey).get()
    } yield {
      val json = response.json.getCheckedJson
      (json \ "status").validate[JobStatus].handleJsError
    }
  }

  /**
   * Returns the id of the first search hit only. An empty "results" array gives None, and results
   * [{id:"a"},{id:"b"}] give Some("a"). A missing "results" field makes as[JsArray] throw, which
   * fails the Future.
   */
  def getItemId(q:String, token:String):Future[Option[String]] = {
    for {
      portalUrl <- portalUrlProvider.getPortalUrl
      serverKey = portalTokenHelper.getPortalSecretKey
      url = s"$portalUrl/sharing/rest/search"
      baseClient <- ws.url(url)
      // q, f and token are added as query parameters on the builder rather than spliced into the
      // URL string.
      client = baseClient.withQueryStringParameters("q" -> q, "f" -> "json", "token" -> token)
      _ = logger.trace(s"Searching for item ${client}")
      result <- client.withHttpHeaders("serverKey" -> serverKey).get()
    } yield {
      val json = result.json.getCheckedJson
      (json \ "results").as[JsArray].value.headOption.map(firstItem => {
        (firstItem \ "id").validate[String].handleJsError
      })
    }
  }

  def getItem(itemId:String, token:String):Future[PortalItem] = {
    for {
      portalUrl <- portalUrlProvider.getPortalUrl
      serverKey = portalTokenHelper.getPortalSecretKey
      url = s"$portalUrl/sharing/rest/content/items/$itemId"
      _ = logger.trace(s"Getting item $url")
      client <- ws.url(url)
      result <- client.withQueryStringParameters("f" -> "json", "token" -> token).withHttpHeaders("serverKey" -> serverKey).get()
    } yield {
      val json = result.json.getCheckedJson
      // Any field mismatch against PortalItem is turned into a PortalException, so the returned
      // Future fails rather than holding a partial item.
      json.validate[PortalItem].getOrElse(throw PortalException("Unable to retrieve portal item"))
    }
  }

  /**
   * Targets the item's /data resource, which holds the item's JSON content rather than its
   * metadata, and requires it to parse as WorkflowItemData.
   */
  def getWorkflowItemData(itemId:String, token:String):Future[WorkflowItemData] = {
    for {
      portalUrl <- portalUrlProvider.getPortalUrl
      serverKey = portalTokenHelper.getPortalSecretKey
      url = s"$portalUrl/sharing/rest/content/items/$itemId/data"
      _ = logger.trace(s"Getting workflow item data $url")
      client <- ws.url(url)
      result <- client.withQueryStringParameters("f" -> "json", "token" -> token).withHttpHeaders("serverKey" -> serverKey).get()
    } yield {
      val json = result.json.getCheckedJson
      json.validate[WorkflowItemData].getOrElse(throw PortalException("Invalid workflow item"))
    }
  }

  /**
   * The base URL depends on portalType. Current asks the provider, ArcGISOnline uses the fixed
   * constant, and any other type needs existingPortalUrl to be Some. A None there makes .get throw
   * when the method is called, before any Future is returned.
   */
  def getRelatedItems(itemId:String, token:String, portalType: PortalType, existingPortalUrl:Option[String], options:RelatedItemQueryOptions):Future[JsArray] = {
    val portalUrl = portalType match {
      case PortalType.Current => portalUrlProvider.getPortalUrl
      case PortalType.ArcGISOnline => Future.successful(WorkflowConstants.AGOL_URL)
      case _ => Future.successful(existingPortalUrl.get)
    }

    for {
      baseUrl <- portalUrl
      url = s"$baseUrl/sharing/rest/content/items/$itemId/relatedItems"
      serverKey = portalTokenHelper.getPortalSecretKey
      client <- ws.url(url)
      // Only the Current portal gets the token and serverKey header; requests to every other
      // portal are sent without either.
      result <- portalType match {
        case PortalType.Current => client.withQueryStringParameters(
          "f" -> "json", "token" -> token, "relationshipType" -> options.relationshipType, "direction" -> options.direction)
          .withHttpHeaders("serverKey" -> serverKey).get()
        case _ => client.withQueryStringParameters(
          "f" -> "json",  "relationshipType" -> options.relationshipType, "direction" -> options.direction).get()
      }
    } yield {
      val json = result.json.getCheckedJson
      // A response without a "relatedItems" array makes as[JsArray] throw, failing the Future.
      val relatedItems = (json \ "relatedItems").as[JsArray]
      relatedItems
    }
  }

  /**
   * Uploads a local file as a multipart form, streamed from disk by FileIO. For itemPath
   * "/tmp/out/schema.zip", the part's file name and the logged name are "schema.zip", while the
   * item title is schemaName.
   */
  def addItem(owner:String, schemaName:String, itemPath:String, description:String, tags:Seq[String], token:String):Future[Option[String]] = {
    val path = Paths.get(itemPath)
    val name = path.getFileName.toString
    val src = Source(FilePart("file", name, Some("application/x-zip-compressed"), FileIO.fromPath(path)) ::
      DataPart("title", schemaName) ::
      DataPart("type", "File Geodatabase") ::
      DataPart("description", description) ::
      DataPart("tags", tags.mkString(",")) ::
      DataPart("token", token) ::
      DataPart("f", "json") :: List())

    addItemInternal(owner, name, src)
  }

  /**
   * Sends a URL-encoded form instead of multipart, and adds a "description" key only when
   * description is Some.
   */
  def addWorkflowItem(owner:String, name:String, description:Option[String], tags:Seq[String], token:String):Future[Option[String]] = {
    val data = Map(
      "title" -> Seq(name),
      "type" -> Seq("Workflow"),
      "tags" -> Seq(tags.mkString(",")),
      "token" -> Seq(token),
      "f" -> Seq("json")
    ) ++ description.map(d => Map("description" -> Seq(d))).getOrElse(Map())

    addItemInternal(owner, name, data)
  }

  /**
   * The BodyWritable found for T chooses the encoding: multipart for the Source built by addItem,
   * form-urlencoded for the Map built by addWorkflowItem. The id is returned as an Option, so an
   * absent or non-string "id" gives None after checkSuccess has run.
   */
  private def addItemInternal[T](owner:String, name:String, data:T)(implicit bodyWriteable: BodyWritable[T]):Future[Option[String]] = {
    for {
      portalUrl <- portalUrlProvider.getPortalUrl
      serverKey = portalTokenHelper.getPortalSecretKey
      url = s"$portalUrl/sharing/rest/content/users/$owner/addItem"
      _ = logger.trace(s"Adding item $name to $url")
      client <- ws.url(url)
      result <- client.withHttpHeaders("serverKey" -> serverKey).post(data)
    } yield {
      val json = result.json.getCheckedJson.checkSuccess
      (json \ "id").validate[String].asOpt
    }
  }

  def updateItemInfo(owner:String, itemId:String, properties:Map[String, Seq[String]], token:String): Future[Boolean] = {
    // Because Map ++ overwrites on key clash, any "f" or "token" entry in properties is replaced
    // by these values.
    val data = properties ++ Seq("f" -> Seq("json"), "token" -> Seq(token))

    for {
      portalUrl <- portalUrlProvider.getPortalUrl
      serverKey = portalTokenHelper.getPortalSecretKey
      url = s"$portalUrl/sharing/rest/content/users/$owner/items/$itemId/update"
      _ = logger.trace(s"Updating item $url with data $properties")
      client <- ws.url(url)
      result <- client.withHttpHeaders("serverKey" -> serverKey).post(data)
    } yield {
      val json = result.json.getCheckedJson
      (json \ "success").validate[Boolean].getOrElse(false)
    }
  }

  def shareItemWithGroups(owner:String, itemId:String, groups:Seq[String], token:String): Future[Boolean] = {
    // Sharing is restricted to the listed groups, with everyone and org both sent as false. The
    // group ids are joined with commas.
    val data = Map(
      "f" -> Seq("json"),
      "token" -> Seq(token),
      "everyone" -> Seq("false"),
      "org" -> Seq("false"),
      "groups" -> Seq(groups.mkString(","))
    )

    for {
      portalUrl <- portalUrlProvider.getPortalUrl
      serverKey = portalTokenHelper.getPortalSecretKey
      url = s"$portalUrl/sharing/rest/content/users/$owner/items/$itemId/share"
      _ = logger.trace(s"Sharing item $url with groups $groups")
      client <- ws.url(url)
      result <- client.withHttpHeaders("serverKey" -> serverKey).post(data)
    } yield {
      val json = result.json.getCheckedJson
      (json \ "notSharedWith").validate[Seq[String]].map(notSharedWith => {
        notSharedWith.isEmpty
      }).getOrElse(false)
    }
  }

  /**
   * Deletes through deleteItems with a one-element list and checks only the first result. A failed
   * result throws PortalException, and an empty results list makes head throw; both fail the
   * Future.
   */
  def deleteItem(owner:String, itemId:String, token:String): Future[Done] = {
    deleteItems(owner, Seq(itemId), token).map(result => {
      if (!result.head.success) throw new PortalException("Unable to delete portal item")
      Done
    })
  }

  def deleteItems(owner:String, itemIds:Seq[String], token:String): Future[Seq[PortalContentResult]] = {
    // An empty id list returns an empty result at once, without resolving the portal URL or making
    // any request.
    if (itemIds.isEmpty) return Future.successful(Seq())

    val data = Map(
      "f" -> Seq("json"),
      "items" -> Seq(itemIds.mkString(",")),
      "token" -> Seq(token)
    )

    for {
      portalUrl <- portalUrlProvider.getPortalUrl
      serverKey = portalTokenHelper.getPortalSecretKey
      url = s"$portalUrl/sharing/rest/content/users/$owner/deleteItems"
      _ = logger.trace(s"Deleting items (${itemIds.mkString(", ")}), $url, $data")
      client <- ws.url(url)
      result <- client.withHttpHeaders("serverKey" -> serverKey).post(data)
      _ = logger.trace(s"Delete results ${result}")
    } yield {
      val json = result.json.getCheckedJson
      logger.trace(s"Delete results: $json")
      (json \ "results").asOpt[Seq[PortalContentResult]].getOrElse(throw new PortalException("Unable to delete portal items"))
    }
  }

  /**
   * Posts to the item's protect endpoint and returns the "success" flag, with false when the flag
   * is missing.
   */
  def protectItem(owner:String, itemId:String, token:String): Future[Boolean] = {
    val data = Map(
      "f" -> Seq("json"),
      "token" -> Seq(token)
    )

    for {
      portalUrl <- portalUrlProvider.getPortalUrl
      serverKey = portalTokenHelper.getPortalSecretKey
      url = s"$portalUrl/sharing/rest/content/users/$owner/items/$itemId/protect"
      _ = logger.trace(s"Setting delete protection for item $url")
      client <- ws.url(url)
      result <- client.withHttpHeaders("serverKey" -> serverKey).post(data)
    } yield {
      val json = result.json.getCheckedJson
      val success = (json \ "success").validate[Boolean].getOrElse(false)
      logger.trace(s"Unable to set delete protection for item $url")
      success
    }
  }

  /**
   * Mirrors protectItem against the unprotect endpoint, with the same false default for a missing
   * "success".
   */
  def unprotectItem(owner:String, itemId:String, token:String): Future[Boolean] = {
    val data = Map(
      "f" -> Seq("json"),
      "token" -> Seq(token)
    )

    for {
      portalUrl <- portalUrlProvider.getPortalUrl
      serverKey = portalTokenHelper.getPortalSecretKey
      url = s"$portalUrl/sharing/rest/content/users/$owner/items/$itemId/unprotect"
      _ = logger.trace(s"Removing delete protection for item $url")
      client <- ws.url(url)
      result <- client.withHttpHeaders("serverKey" -> serverKey).post(data)
    } yield {
      val json = result.json.getCheckedJson
      val success = (json \ "success").validate[Boolean].getOrElse(false)
      logger.trace(s"Unable to remove delete protection for item $url")
      success
    }
  }

}
