package esri.workflow.da.featureLayer

import javax.inject.Singleton
import akka.Done
import akka.stream.scaladsl.Source
import akka.util.ByteString
import esri.workflow.WorkflowConstants
import esri.workflow.WorkflowConstants.FeatureLayerProperties._
import esri.workflow.exceptions.WorkflowDataStoreException
import esri.workflow.utils.JsonHelpers.FeatureLayerHelpers
import esri.workflow.utils.arcgisClient.ArcGISClient
import esri.workflow.utils.PortalTokenHelper
import play.api.Logger
import play.api.cache.AsyncCacheApi
import play.api.libs.json._
import play.api.mvc.MultipartFormData

import scala.concurrent.{ExecutionContext, Future}

/**
  * Create [[AdminFeatureLayer]] and [[FeatureLayer]] objects.
  */
@Singleton
class FeatureLayerFactoryImpl(hostingServerUrlProvider: HostingServerUrlProvider, portalTokenHelper: PortalTokenHelper, wsClient: ArcGISClient, cache: AsyncCacheApi)(implicit ec: ExecutionContext) extends FeatureLayerFactory {
  /**
   * Lazy, so the keys are fetched on first use, not when the factory is built.
   */
  private lazy val trustKey: String = portalTokenHelper.getWebServerTrustKey
  private lazy val portalSecretKey: String = portalTokenHelper.getPortalSecretKey
  private val logger = Logger(this.getClass)

  /**
    * Get the [[AdminFeatureLayer]]
    *
    * @param ctx             Request context
    * @param featureLayerId  The id of the layer to use, if any
    * @return The [[AdminFeatureLayer]]
    */
  override def getAdminFeatureLayer(ctx: RequestContext, featureLayerId: Option[Int], layerType: LayerType = LayerType.WorkflowSchema): AdminFeatureLayer = {
    val schemaName: String = getSchemaName(ctx, layerType)
    // Try and build a correctly formatted URL.
    // we want https://<hosting-server>/arcgis/rest/admin/services/Hosted/<schema>_<item-id>/FeatureServer (where hosting-server ends in /admin)
    val baseAdminUrl = hostingServerUrlProvider.getHostingServerAdminBaseUrl()
    val correctLayerUrl = baseAdminUrl.replace("/admin", "/rest/admin") + s"/services/Hosted/$schemaName/FeatureServer"
    // Add the feature layer ID if required
    val adminLayerUrl = if (featureLayerId.nonEmpty) correctLayerUrl + s"/${featureLayerId.get}" else correctLayerUrl
    // Both URLs are already known and are wrapped as completed futures. The hosting token function
    // is passed without being called.
    AdminFeatureLayer(Future.successful(adminLayerUrl), Future.successful(baseAdminUrl), SecurityInfo(ctx.token, trustKey, portalSecretKey, portalTokenHelper.getHostingServerToken), wsClient)
  }

  /**
    * Check the status of the feature service
    *
    * @return Whether the service is available
    */
  override def checkStatus(): Future[Boolean] = {
    val baseUrl = hostingServerUrlProvider.getHostingServerBaseUrl()
    val featureServiceUrl = s"$baseUrl/rest/services"
    logger.debug(s"Checking whether feature service $featureServiceUrl is available")

    (for {
      // This never yields false: the future holds true or fails.
      client <- wsClient.url(featureServiceUrl)
      res <- client
        .withQueryStringParameters("f" -> "json")
        .addHttpHeaders("webgisServerTrustKey" -> trustKey)
        .get().map {
        response =>
          response.json.getCheckedJson(logger)
          true
      }
    } yield res).map {
      status =>
        logger.debug(s"Check status response is $status")
        status
    }
  }

  /**
    * Get the mapping of layer names to layer ids.
    *
    * @param ctx               Request context
    * @param featureLayerNames The layer names to get IDs for
    * @param forceReload       Whether to force a cache reload
    * @return A [[Map]] of layer names to ids.
    */
  override def getFeatureLayerIds(ctx: RequestContext, featureLayerNames: Set[String], forceReload: Boolean = false): Future[Map[String, Int]] = {
    (if (forceReload) {
      // A forced reload bypasses the cache and does not write the fresh map back to it.
      buildIdMap(ctx, LayerType.WorkflowSchema)
    } else {
      nameMap(ctx, LayerType.WorkflowSchema)
    }).map {
      nameMap =>
        featureLayerNames.map {
          p =>
            // Unknown names map to -1, so callers must check for it.
            p -> nameMap.getOrElse(p, -1)
        }.toMap
    }
  }

  /**
   * The schema name includes the item id, so each item and layer type gets its own cache entry.
   */
  private def getCacheKey(schemaName: String) = s"${schemaName}_nameMap"

  private def nameMap(ctx: RequestContext, layerType: LayerType): Future[Map[String, Int]] = {
    val schemaName = getSchemaName(ctx, layerType)
    // No expiry is given, so the entry stays until rebuildNameMap removes it or the cache evicts
    // it. The lookup runs on the execution context: callers may be computing another entry of the
    // same cache (the schema version, the sharing records), and an entry computed inside another
    // one's computation can fail with "Recursive update".
    Future.unit.flatMap { _ =>
      cache.getOrElseUpdate[Map[String, Int]](getCacheKey(schemaName)) {
        buildIdMap(ctx, layerType)
      }
    }
  }

  private def buildIdMap(ctx: RequestContext, layerType: LayerType): Future[Map[String, Int]] = {
    for {
      url <- {
        getFeatureLayerUrl(ctx, layerType).map {
          url =>
            logger.debug(s"Building layer map for $url")
            url
        }
      }
      idResponse <- wsClient.url(url).map(_.withQueryStringParameters(("f", "json"))).map { client =>
        logger.trace(s"Getting ID map ${client.url}")
        client
      }.flatMap( _.addHttpHeaders("webgisServerTrustKey" -> trustKey).get() ).map { response =>
        logger.trace(s"ID map: ${response.body}")
        response.json.getCheckedJson(logger)
      }
    } yield {
      // Tables come after layers, so a table sharing a layer's name overwrites it. Entries without
      // a string name or an int id are dropped.
      val layerMap = Map(((
        (idResponse \ "layers").asOpt[JsArray].map(_.value).getOrElse(IndexedSeq.empty) ++:
          (idResponse \ "tables").asOpt[JsArray].map(_.value).getOrElse(IndexedSeq.empty))
        .map {
          // This takes the first match of a recursive search, which may be a nested field.
          e => (e \\ "name").headOption.flatMap(_.asOpt[String]) -> (e \\ "id").headOption.flatMap(_.asOpt[Int])
        }.flatMap {
        case (Some(k), Some(v)) => Some(k -> v)
        case _ => None
      }): _*)
      logger.debug(s"Built layer map: $layerMap")
      layerMap
    }
  }

  /**
    * Rebuilds the feature ID cache
    *
    * @param ctx             Request context
    */
  override def rebuildNameMap(ctx: RequestContext, layerType: LayerType): Future[Done] = {
    val schemaName = getSchemaName(ctx, layerType)
    val key = getCacheKey(schemaName)
    logger.trace(s"Clearing cache for $key")
    // Only removes the entry; the next nameMap call rebuilds it.
    cache.remove(key)
  }

  /**
    * Get the available location layer ids.
    *
    * @param ctx             Request context
    * @return A [[Seq]] of layer ids
    */
  override def getLocationLayerIds(ctx: RequestContext, forceReload: Boolean = false): Future[Seq[Int]] = {
    (if (forceReload) {
      buildIdMap(ctx, LayerType.WorkflowLocationsView)
    } else {
      nameMap(ctx, LayerType.WorkflowLocationsView)
    }).map {
      layerMap =>
        logger.trace(s"Location layers: $layerMap")
        // The order follows Map iteration, not the service's layer order.
        layerMap.values.toSeq
    }
  }

  private def getFeatureLayerUrl(ctx: RequestContext, layerType: LayerType): Future[String] = {
    for {
      baseUrl <- Future.successful(hostingServerUrlProvider.getHostingServerBaseUrl())
    } yield {
      // Example: "<base>/rest/services/Hosted/<schema>/FeatureServer".
      s"$baseUrl/rest/services/Hosted/${getSchemaName(ctx, layerType)}/FeatureServer"
    }
  }

  /**
    * Get the name of the schema to use.
    *
    * @param ctx       Request context
    * @param layerType The type of layer
    * @return The schema name
    */
  override def getSchemaName(ctx: RequestContext, layerType: LayerType): String = {
    layerType match {
      // The two layer types differ only in base name; both end in "_<itemId>".
      case LayerType.WorkflowSchema => s"${WorkflowConstants.schemaBaseName}_${ctx.itemId}"
      case LayerType.WorkflowLocationsView => s"${WorkflowConstants.locationsViewBaseName}_${ctx.itemId}"
    }
  }

  /**
    * Get a feature layer.
    *
    * @param ctx              Request context
    * @param featureLayerName The name of the feature layer
    * @return A [[FeatureLayer]] object
    */
  override def getFeatureLayer(ctx: RequestContext, featureLayerName: String): FeatureLayer = getFeatureLayerImpl(ctx, LayerType.WorkflowSchema, featureLayerName)

  /**
    * Get a feature layer for the given workflow.
    *
    * @param ctx              Request context
    * @param layerType        The type of feature layer
    * @param featureLayerName The name of the feature layer
    * @return A [[FeatureLayer]] object
    */
  override def getFeatureLayer(ctx: RequestContext, layerType: LayerType, featureLayerName: String): FeatureLayer = getFeatureLayerImpl(ctx, layerType, featureLayerName)

  private def getLayerId(featureLayerName: String, ctx: RequestContext, layerType: LayerType) = {
    nameMap(ctx, layerType).map {
      layerMap =>
        // An unknown name fails the future. The cache is not reloaded to retry.
        layerMap.getOrElse(featureLayerName, throw WorkflowDataStoreException(s"Invalid feature layer: $featureLayerName"))
    }
  }

  private def getFeatureLayerImpl(ctx: RequestContext, layerType: LayerType, featureLayerName: String): FeatureLayer = {
    // The FeatureLayer is returned at once; a bad layer name only shows when its URL future is
    // used.
    val futureLayerId: Future[Int] = getLayerId(featureLayerName, ctx, layerType)
    val futureUrl: Future[String] = {
      for {
        layerId <- futureLayerId
        url <- getFeatureLayerUrl(ctx, layerType)
      } yield {
        s"$url/$layerId"
      }
    }

    FeatureLayer(futureUrl, SecurityInfo(ctx.token, trustKey, portalSecretKey, portalTokenHelper.getHostingServerToken), wsClient)
  }

  /**
    * Apply a series of edits.
    *
    * @param ctx   Request context
    * @param edits The edits to apply
    * @return Whether the edits were all applied successfully
    */
  override def applyEdits(ctx: RequestContext, edits: Seq[ApplyEditLayer]): Future[Boolean] = {
    // If any layer name is unknown, the whole batch fails before any request is sent. The layer
    // order in the edits array follows the input.
    Future.sequence(edits.map {
      edit =>
        getLayerId(edit.layerName, ctx, LayerType.WorkflowSchema).map {
          layerId =>
            Json.obj("id" -> layerId,
              "adds" -> edit.adds,
              "updates" -> edit.updates,
              "deletes" -> edit.deletes)
        }
    }).flatMap {
      json =>
        applyEditsRaw(ctx, Json.toJson(json))
    }
  }

  private def applyEditsRaw(ctx: RequestContext, json: JsValue): Future[Boolean] = {
    val jsonStr = json.toString
    (for {
      featureServiceUrl <- getFeatureLayerUrl(ctx, LayerType.WorkflowSchema)
    } yield {
      val url = s"$featureServiceUrl/applyEdits"
      val data = Map(
        "f" -> Seq("json"),
        "rollbackOnFailure" -> Seq("true"),
        "edits" -> Seq(jsonStr)
      )
      (url, data)
    }).flatMap {
      case (url, data) =>
        wsClient.url(url).map { baseClient =>
          logger.trace(s"Applying edits in $url: $data")
          baseClient
        }.flatMap ( _.addHttpHeaders("webgisServerTrustKey" -> trustKey).post(data) ).map {
          response =>
            response.json.getCheckedJson(logger)
            // Never false; a rejected response fails the future instead.
            true
        }
    }
  }

  /**
    * Upload a file to the feature service.
    *
    * @param ctx         The request context
    * @param fileContent The file content
    * @param filename    Teh file name
    * @param contentType The file content-type
    * @param fileSize    The size of the file
    * @return The ID of the uploaded file
    */
  override def upload(ctx: RequestContext, fileContent: Source[ByteString, _], filename: String, contentType: Option[String], fileSize: Long): Future[String] = {
    for {
      (url, src) <- {
        for {
          featureServiceUrl <- getFeatureLayerUrl(ctx, LayerType.WorkflowSchema)
        } yield {
          val url = s"$featureServiceUrl/uploads/upload"
          // The file part is sent before the "f" field.
          val src = Source(
            MultipartFormData.FilePart("file", filename, contentType, fileContent, fileSize)
              :: MultipartFormData.DataPart("f", "json")
              :: List())
          (url, src)
        }
      }
      client <- wsClient.url(url).map {
        client =>
          logger.debug(s"Uploading $filename of type $contentType and size $fileSize to $url")
          client
      }
      response <- client.addHttpHeaders("webgisServerTrustKey" -> trustKey).post(src)
    } yield {
      val json = response.json.getCheckedJson(logger)
      (json \ "item" \ "itemID").validate[String].getOrElse(throw WorkflowDataStoreException("Unable to upload item"))
    }
  }

  /**
    * Get the base URL of the hosting server
    **/
  override def getBaseUrl(): Future[String] = Future.successful(hostingServerUrlProvider.getHostingServerBaseUrl())

  override def isEditorTrackingEnabled(ctx: RequestContext): Future[Boolean] = {
    for {
      featureServiceUrl <- getFeatureLayerUrl(ctx, LayerType.WorkflowSchema)
      client <- wsClient.url(featureServiceUrl)
      response <- client.withQueryStringParameters().withQueryStringParameters(("f", "json")).addHttpHeaders("webgisServerTrustKey" -> trustKey).get()
    } yield {
      val json = response.json.getCheckedJson(logger)
      (json \ EditorTrackingInfo \ "enableEditorTracking").asOpt[Boolean].getOrElse(false)
    }
  }

}
