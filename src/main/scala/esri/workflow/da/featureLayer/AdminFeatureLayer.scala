/*
 * Wraps admin-side REST calls for one hosted feature service. Three methods post a definition
 * change (add, update or delete) to the layer's admin URL and return the response's "success"
 * flag. Two methods read from the admin base URL: one finds the managed hosted datastore's JDBC
 * settings, the other maps layer names to table names. Every call first waits for the URL futures
 * given at construction, then gets a request builder from the ArcGISClient and sends the trust key
 * header. The posting calls also wait for the hosting server token and send the portal secret key.
 */
package esri.workflow.da.featureLayer

import esri.workflow.utils.CaseInsensitiveOrdered
import esri.workflow.WorkflowConstants._
import esri.workflow.utils.JsonHelpers._
import esri.workflow.utils.arcgisClient.ArcGISClient
import play.api.libs.json._

import scala.collection.immutable.TreeMap
import scala.concurrent.{ExecutionContext, Future}

object AdminFeatureLayer {
  def apply(adminLayerUrl: Future[String], adminUrl: Future[String], securityInfo: SecurityInfo, wsClient: ArcGISClient)(implicit executionContext: ExecutionContext): AdminFeatureLayer =
    new AdminFeatureLayer(adminLayerUrl, adminUrl, securityInfo, wsClient)
}

class AdminFeatureLayer(val adminFeatureLayerUrl: Future[String], val adminBaseUrl: Future[String], val securityInfo: SecurityInfo, wSClient: ArcGISClient)(implicit ec: ExecutionContext) {
  private lazy val logger = play.api.Logger(getClass)

  /**
   * A response with no boolean "success" yields false rather than an error, but a failed URL,
   * token or HTTP future still fails the result.
   */
  def addToDefinition(input: String): Future[Boolean] = {
    for {
      layerUrl <- adminFeatureLayerUrl
      client <- wSClient.url(s"$layerUrl/addToDefinition")
      hostingServerToken <- securityInfo.hostingServerToken
      data = Map(
        "f" -> Seq("json"),
        "serverKey" -> Seq(securityInfo.portalSecretKey),
        "token" -> Seq(hostingServerToken),
        "addToDefinition" -> Seq(input)
      )
      // The server key and token are removed from the map before logging, so they do not appear in
      // trace output.
      _ = logger.trace(s"Adding to definition $layerUrl: ${data - "serverKey" - "token"}")
      r <- client.addHttpHeaders("webgisServerTrustKey" -> securityInfo.trustKey).post(data)
    } yield {
      val json = r.json.getCheckedJson(logger)
      logger.trace(s"Server response: $json")
      (json \ "success").validate[Boolean] getOrElse false
    }
  }

  def updateDefinition(input: String): Future[Boolean] = {
    for {
      layerUrl <- adminFeatureLayerUrl
      _ = logger.trace(s"Updating definition on layer $layerUrl, definition $input")
      client <- wSClient.url(s"$layerUrl/updateDefinition")
      hostingServerToken <- securityInfo.hostingServerToken
      data = Map(
        "f" -> Seq("json"),
        "serverKey" -> Seq(securityInfo.portalSecretKey),
        "token" -> Seq(hostingServerToken),
        "updateDefinition" -> Seq(input))
      r <- client.addHttpHeaders("webgisServerTrustKey" -> securityInfo.trustKey).post(data)
    } yield {
      val json = r.json.getCheckedJson(logger)
      logger.trace(s"Server response: $json")
      (json \ "success").validate[Boolean] getOrElse false
    }
  }

  /**
   * Unlike the add and update calls, this one does not trace-log the response, and its
   * Future[Boolean] type is inferred.
   */
  def deleteFromDefinition(input: String) = {
    for {
      layerUrl <- adminFeatureLayerUrl
      _ = logger.trace(s"Deleting definition from layer $layerUrl, definition $input")
      client <- wSClient.url(s"$layerUrl/deleteFromDefinition")
      hostingServerToken <- securityInfo.hostingServerToken
      data = Map(
        "f" -> Seq("json"),
        "serverKey" -> Seq(securityInfo.portalSecretKey),
        "token" -> Seq(hostingServerToken),
        "deleteFromDefinition" -> Seq(input))
      r <- client.addHttpHeaders("webgisServerTrustKey" -> securityInfo.trustKey).post(data)
    } yield {
      val json = r.json.getCheckedJson(logger)
      (json \ "success").validate[Boolean] getOrElse false
    }
  }

  /**
   * Keeps only the first item under /enterpriseDatabases whose info.isManaged is true. It returns
   * None when no item is managed or the JDBC object is missing or has no driverClassName. For
   * example, {"driverClassName":"x","user":"u"} becomes {"user":"u","driver":"x"}.
   */
  def getHostedDatastoreConnectionInfo: Future[Option[JsObject]] = {
    for {
      layerUrl <- adminBaseUrl
      url = s"$layerUrl/data/findItems"
      _ = logger.trace(s"Retrieving hosted datastore credentials from $url")
      client <- wSClient.url(url)
      result <- client.addQueryStringParameters("f" -> "json", "parentPath" -> "/enterpriseDatabases")
        .addHttpHeaders("webgisServerTrustKey" -> securityInfo.trustKey)
        .get()
    } yield {
      val json = result.json.getCheckedJson(logger)

      // as[JsArray] throws when "items" is absent or is not an array, which fails the returned
      // future.
      val managedItems = (json \ "items").as[JsArray].value
        .filter { item => (item \ "info" \ "isManaged").asOpt[Boolean].getOrElse(false) }

      // Rename "driverClassName" to "driver" in the JDBC connection info
      managedItems.headOption.flatMap { j =>
        (j \ "info" \ "JDBCConnection").transform(
          JsPath.json.update((JsPath \ "driver").json.copyFrom((JsPath \ "driverClassName").json.pick))
            andThen (JsPath \ "driverClassName").json.prune).asOpt
      }
    }
  }

  /**
   * Builds the service path from schemaBaseName and the request's item id. Layers missing a name
   * or a table name are logged and dropped, and a missing layers object gives an empty map.
   */
  def getTableMap(ctx: RequestContext): Future[TreeMap[String, String]] = {
    def extractInfo(arr: Iterable[JsValue]): Iterable[(String, String)] = {
      arr.flatMap { jsValue =>
        val layerName = (jsValue \ "name").validate[String].asOpt
        val tableName = (jsValue \ FeatureLayerProperties.AdminLayerInfo \ "tableName").validate[String].asOpt

        if (layerName.isDefined && tableName.isDefined) {
          val lastDot = tableName.get.lastIndexOf(".")
          // For example, "db.schema.parcels" gives "parcels", while "parcels" or a name ending in
          // a dot such as "db." is kept whole.
          val unqualifiedTable = if (lastDot >= 0 && lastDot < tableName.get.length - 1) tableName.get.substring(lastDot + 1) else tableName.get
          Some(layerName.get -> unqualifiedTable)
        } else {
          logger.debug("Unable to get table name for layer")
          None
        }
      }
    }

    for {
      baseUrl <- adminBaseUrl
      url = s"$baseUrl/services/Hosted/${schemaBaseName}_${ctx.itemId}.FeatureServer"
      _ = logger.trace(s"Retrieving table map info from $url")
      client <- wSClient.url(url)
      result <- client.withQueryStringParameters("f" -> "json")
        .addHttpHeaders("webgisServerTrustKey" -> securityInfo.trustKey)
        .get()
    } yield {
      val json = result.json.getCheckedJson(logger)

      // The layers are read from the values of the jsonProperties.layers object, and its keys are
      // not used.
      val layers = (json \ "jsonProperties" \ "layers").validate[JsObject].map { dt => extractInfo(dt.values) } getOrElse Seq()

      // Keys that CaseInsensitiveOrdered ranks as equal collapse into one entry, and the later
      // layer's table name is kept.
      TreeMap(layers.toSeq: _*)(CaseInsensitiveOrdered)
    }
  }
}
