package esri.workflow.da.featureLayer

import java.nio.charset.StandardCharsets

import akka.Done
import akka.stream.scaladsl.Source
import akka.util.ByteString
import esri.workflow.WorkflowConstants._
import esri.workflow.exceptions.WorkflowDataStoreException
import esri.workflow.models.da.DataStoreAttachment
import esri.workflow.utils.JsonHelpers._
import esri.workflow.utils.arcgisClient.ArcGISClient
import play.api.libs.json._
import play.api.Logger

import scala.concurrent.{ExecutionContext, Future}
import scala.reflect.runtime.universe.WeakTypeTag
import scala.util.Try

/**
 * Every request first waits on futureLayerUrl, so a failed URL future fails every call; only
 * exists turns that failure into false. Each request carries securityInfo.trustKey in the
 * webgisServerTrustKey header.
 */
class FeatureLayer private(val futureLayerUrl: Future[String], val securityInfo: SecurityInfo, wSClient: ArcGISClient)(implicit ec: ExecutionContext) {

  private lazy val logger = Logger(this.getClass)

  /**
   * Get the fields for the given layer
   *
   * @return List of [[Field]] instances, in the order that they were returned by REST API
   */
  def getFields: Future[Seq[Field]] = {
    getLayerInfo.map { json =>
      (json \ FeatureLayerProperties.Fields).validate[Seq[Field]].handleJsError
    }
  }

  /**
   * Get the fields for the given layer, including domain info for those fields that have associated domains
   *
   * @return List of [[DomainField]] instances, in the order that they were returned by REST API
   */
  def getFieldsWithDomain: Future[Seq[DomainField]] = {
    getLayerInfo.map { json =>
      (json \ FeatureLayerProperties.Fields).validate[Seq[DomainField]].handleJsError
    }
  }

  /**
   * Get the fields and indexes for the given layer
   *
   * @return A tuple of ([[Field]], [[Index]]) instances, in the order that they were returned by REST API
   */
  def getFieldsAndIndexes: Future[(Seq[Field], Seq[Index])] = {
    getLayerInfo.map { json =>
      val fields = (json \ FeatureLayerProperties.Fields).validate[Seq[Field]].handleJsError
      val indexes = (json \ FeatureLayerProperties.Indexes).validate[Seq[Index]].handleJsError
      (fields, indexes)
    }
  }

  /**
   * Not cached: each of the three field methods sends its own request.
   */
  private def getLayerInfo: Future[JsValue] = {
    for {
      layerUrl <- futureLayerUrl
      baseClient <- wSClient.url(layerUrl)
      client = baseClient
        .withQueryStringParameters("f" -> "json")
        .addHttpHeaders("webgisServerTrustKey" -> securityInfo.trustKey)
      _ = logger.trace(s"Getting list of layer fields and indexes for $layerUrl")
      response <- client.get()
    } yield response.json.getCheckedJson(logger)
  }

  /**
   * Adds a feature to a layer
   *
   * @param feature   The feature to insert
   * @param indexable Implicit evidence that the given type can be serialized to JSON and given an ID
   * @param format    Implicit JSON format of the feature
   * @tparam T Type of the feature
   * @return True if successfully inserted, false otherwise
   */
  def addFeature[T](feature: T)(implicit indexable: Indexable[T], format: Format[T]): Future[Boolean] = {
    // Success means the failure list came back empty.
    addFeatures(Seq(feature)).map(_.isEmpty)
  }

  /**
   * Adds multiple features to a layer
   *
   * @param features  The features to insert
   * @param indexable Implicit evidence that the given type can be serialized to JSON and given an ID
   * @param format    Implicit JSON format of the features
   * @tparam T Type of the feature
   * @return List of any failed features (empty if all succeeded)
   */
  def addFeatures[T](features: Seq[T])(implicit indexable: Indexable[T], format: Format[T]): Future[Seq[T]] = {
    // The result order must follow features, because addFeatures pairs results back by position.
    val json = Json.toJson(features.map(t => indexable.json(t)))
    addFeaturesRaw(json).map { arr =>
      // Features and results are paired by position, so features must be sent in the same order.
      // If the server returns fewer results than features, zip drops the unmatched features and
      // they are not reported as failures. A result without a boolean success counts as a failure.
      val failures = features.zip(arr).filterNot {
        case (_, addResult) => (addResult \ "success").validate[Boolean].getOrElse(false)
      }.map(_._1)
      if (failures.nonEmpty) {
        logger.trace(s"Failures when adding records. Result = $arr")
      }
      failures
    }
  }

  /**
   * Adds multiple features to a layer when the layer requires a geometry
   *
   * @param features  The features to insert
   * @param indexable Implicit evidence that the given type can be serialized to JSON and given an ID
   * @param format    Implicit JSON format of the features
   * @tparam T Type of the feature
   * @return List of any failed features (empty if all succeeded)
   */
  def addFeaturesWithGeometry[T](features: Seq[T])(implicit indexable: GeometryIndexable[T], format: Format[T]): Future[Seq[T]] = {
    // Same positional pairing of features and results as addFeatures.
    val json = Json.toJson(features.map(t => indexable.json(t)))
    addFeaturesRaw(json).map { arr =>
      val failures = features.zip(arr).filterNot {
        case (_, addResult) => (addResult \ "success").validate[Boolean].getOrElse(false)
      }.map(_._1)
      if (failures.nonEmpty) {
        logger.trace(s"Failures when adding records. Result = $arr")
      }
      failures
    }
  }

  /**
   * Adds new features to the given layer, passing in raw JSON instances
   *
   * @param json JSON request
   * @return An array of edit results with fields "objectId", "globalId", "success" (boolean), "uniqueId" (object ID or
   *         globalID)
   */
  def addFeaturesRaw(json: JsValue): Future[Seq[JsValue]] = {
    for {
      layerUrl <- futureLayerUrl
      client <- wSClient.url(s"$layerUrl/addFeatures")
      data = {
        val data = Map(
          "f" -> Seq("json"),
          "features" -> Seq(json.toString)
        )
        logger.trace(s"Creating feature in layer $layerUrl: $data")
        data
      }
      json <- client
        .addHttpHeaders("webgisServerTrustKey" -> securityInfo.trustKey)
        .post(data)
        .map(_.json.getCheckedJson(logger))
    } yield (json \ "addResults").asOpt[JsArray].getOrElse {
      // A response without addResults fails the returned future with this exception.
      throw WorkflowDataStoreException("Unexpected result when adding features")
    }.value
  }

  /**
   * Updates an existing feature in a layer
   *
   * @param oid       Object ID of the feature to update
   * @param feature   New content for the feature
   * @param indexable Implicit evidence that the given type can be serialized to JSON
   * @param format    Implicit JSON format of the feature
   * @tparam T Type of the feature
   * @return True if successfully updated, false otherwise
   */
  def updateFeature[T](oid: Long, feature: T)(implicit indexable: Indexable[T], format: Format[T]): Future[Boolean] = {
    val partialJson = indexable.json(feature)
    // This runs outside the future. If attributes is missing or not an object, .as throws directly
    // to the caller instead of failing the future.
    val jsonWithOid = (partialJson \ FeatureLayerProperties.Attributes).as[JsObject] + (Fields.objectId -> JsNumber(oid))
    val json = Json.arr(Json.obj(
      FeatureLayerProperties.Attributes -> jsonWithOid
    )).toString
    for {
      layerUrl <- futureLayerUrl
      client <- wSClient.url(s"$layerUrl/updateFeatures")
      data = {
        val data = Map(
          "f" -> Seq("json"),
          "features" -> Seq(json)
        )
        logger.trace(s"Updating feature in layer $layerUrl: $data")
        data
      }
      json <- {
        client
          .addHttpHeaders("webgisServerTrustKey" -> securityInfo.trustKey)
          .post(data)
          .map(_.json.getCheckedJson(logger))
      }
    } yield {
      (for {
        // Only the first update result is checked. A missing array, an empty array or a
        // non-boolean success all give false.
        results <- (json \ "updateResults").asOpt[JsArray]
        first <- results.value.headOption
        success <- (first \ "success").validate[Boolean].asOpt
      } yield success).contains(true)
    }
  }

  /**
   * Deletes an existing feature from a layer
   *
   * @param oid Object ID of the feature to delete
   * @return True if successfully deleted, false otherwise
   */
  def deleteFeature(oid: Long): Future[Boolean] = {
    for {
      layerUrl <- futureLayerUrl
      client <- wSClient.url(s"$layerUrl/deleteFeatures")
      data = {
        val data = Map(
          "f" -> Seq("json"),
          "objectIds" -> Seq(oid.toString)
        )
        logger.trace(s"Deleting feature in layer $layerUrl: $data")
        data
      }
      json <- {
        client
          .addHttpHeaders("webgisServerTrustKey" -> securityInfo.trustKey)
          .post(data)
          .map(_.json.getCheckedJson(logger))
      }
    } yield {
      (for {
        // Same rule as updates: only the first delete result decides, and anything unreadable
        // gives false.
        results <- (json \ "deleteResults").asOpt[JsArray]
        first <- results.value.headOption
        success <- (first \ "success").validate[Boolean].asOpt
      } yield success).contains(true)
    }
  }

  /**
   * Delete existing features from a layer by query
   *
   * @param where Where clause that identifies features to delete
   * @return True if features were deleted and every delete succeeded, false otherwise
   */
  def deleteFeaturesByQuery(where: String): Future[Boolean] = {
    for {
      layerUrl <- futureLayerUrl
      client <- wSClient.url(s"$layerUrl/deleteFeatures")
      data = {
        val data = Map(
          "f" -> Seq("json"),
          "where" -> Seq(where),
          "returnDeleteResults" -> Seq("true")
        )
        logger.trace(s"Deleting features in layer $layerUrl: $data")
        data
      }
      json <- {
        client
          .addHttpHeaders("webgisServerTrustKey" -> securityInfo.trustKey)
          .post(data)
          .map(_.json.getCheckedJson(logger))
      }
    } yield {
      val arr = (json \ "deleteResults").asOpt[JsArray].map(_.value).getOrElse(Seq.empty)
      // An empty or missing deleteResults gives false, so a where clause that matches nothing
      // reports false even though the request succeeded.
      arr.nonEmpty && arr.forall {
        case result => (result \ "success").validate[Boolean].getOrElse(false)
      }
    }
  }

  /**
   * Get an existing feature from a layer
   *
   * @param oid    Object ID of the feature to get
   * @param format Implicit evidence that the given type can be read from JSON
   * @param tag    Implicit type tag of the feature type
   * @tparam T Type of the feature
   * @return The feature, if it was found
   */
  def getFeature[T](oid: Long)(implicit format: Format[T], tag: WeakTypeTag[T]): Future[Option[T]] = {
    getFeatureRaw(oid).map { optJson =>
      optJson.map { json =>
        json.validate[T].handleJsError
      }
    }
  }

  /**
   * Get an existing feature from a layer, as a raw JSON instance
   *
   * @param oid Object ID of the feature to get
   * @return A JSON instance of the feature, if it was found
   */
  def getFeatureRaw(oid: Long): Future[Option[JsValue]] = {
    for {
      layerUrl <- futureLayerUrl
      client <- wSClient.url(s"$layerUrl/query")
      data = {
        val data = Map(
          "f" -> Seq("json"),
          "outFields" -> Seq("*"),
          "objectIds" -> Seq(oid.toString)
        )
        logger.trace(s"Getting feature in layer $layerUrl: $data")
        data
      }
      json <- {
        client
          .addHttpHeaders("webgisServerTrustKey" -> securityInfo.trustKey)
          .post(data)
          .map(_.json.getCheckedJson(logger))
      }
    } yield {
      for {
        // Only the first returned feature is used, and only its attributes; the geometry is not
        // returned. An empty features array gives None.
        features <- (json \ FeatureLayerProperties.Features).validate[JsArray].handleJsError.value.headOption
        attributes <- (features \ FeatureLayerProperties.Attributes).toOption
      } yield attributes
    }
  }

  /**
   * Query the layer for existing features that match the given where statement
   *
   * @param where        SQL Where clause
   * @param queryOptions Additional query options
   * @param ignoreErrors If true, any individual features that had errors while parsing will not be returned
   * @param hitReader    Implicit evidence that the given type can be read from JSON
   * @tparam T Type of the feature
   * @return List of features returned by the query
   */
  def queryFeatures[T](where: String,
                       queryOptions: QueryOptions = QueryOptions(),
                       ignoreErrors: Boolean = false)
                      (implicit hitReader: HitReader[T], format: Format[T], tag: WeakTypeTag[T]): Future[Stream[T]] = {
    queryFeaturesRaw(where, queryOptions).map { results =>
      if (ignoreErrors) {
        // Any exception from hitReader.read skips that hit. Stream.map and flatMap evaluate only
        // the head eagerly, so later hits are read as the stream is consumed.
        results.flatMap { hit =>
          scala.util.Try {
            hitReader.read(hit)
          }.toOption
        }
      } else {
        // Read errors propagate. Apart from the first element, they surface when the stream is
        // consumed, not when the future completes.
        results.map(hitReader.read)
      }
    }
  }

  /**
   * Query the layer for existing features that match the given where statement, getting raw JSON instances
   *
   * @param where        SQL Where clause
   * @param queryOptions Additional query options
   * @return List of features returned by the query
   */
  def queryFeaturesRaw(where: String, queryOptions: QueryOptions = QueryOptions()): Future[Stream[JsValue]] = {
    // With returnFieldTypes false the fields part is an empty JsArray and is dropped here.
    queryFeaturesRawInternal(where, queryOptions, returnFieldTypes = false).map(_._2)
  }

  /**
   * Query the layer for existing features that match the given where statement, getting raw JSON instances
   *
   * @param where        SQL Where clause
   * @param queryOptions Additional query options
   * @return (Field definitions of the layer, features returned by the query)
   */
  def queryFeaturesRawWithFieldTypes(where: String, queryOptions: QueryOptions = QueryOptions()): Future[(JsValue, Stream[JsValue])] = {
    queryFeaturesRawInternal(where, queryOptions, returnFieldTypes = true).map(result => (result._1, result._2))
  }

  /**
   * Query the layer for existing features that match the given where statement, getting raw JSON instances
   *
   * @param where        SQL Where clause
   * @param queryOptions Additional query options
   * @return (Features returned by the query, where to start on the next request, or -1 if no more results are present)
   */
  def queryFeaturesRawWithStart(where: String, queryOptions: QueryOptions = QueryOptions()): Future[(Stream[JsValue], Int)] = {
    // Fields are requested and parsed here but discarded; only features and the next start are
    // returned.
    queryFeaturesRawInternal(where, queryOptions, returnFieldTypes = true).map(result => (result._2, result._3))
  }

  private def queryFeaturesRawInternal(where: String,
                                       queryOptions: QueryOptions,
                                       returnFieldTypes: Boolean): Future[(JsValue, Stream[JsValue], Int)] = {
    query(where, queryOptions).map { json =>
      val fields =
        if (returnFieldTypes) {
          (json \ FeatureLayerProperties.Fields).validate[JsArray].handleJsError
        } else {
          JsArray()
        }
      val features = (json \ FeatureLayerProperties.Features).validate[JsArray].handleJsError.value

      // A missing or non-boolean exceededTransferLimit is treated as false, meaning a single
      // complete page.
      val moreFeaturesRequired = (json \ FeatureLayerProperties.ExceededTransferLimit).validate[Boolean].getOrElse(false)

      val firstFeatures = features.toStream

      (fields, features, moreFeaturesRequired, firstFeatures)
    }.flatMap {
      case (fields, features, moreFeaturesRequired, firstFeatures) =>
        val featureResults =
          // Paging rule: when the server reports no exceeded transfer limit, the page is complete
          // and -1 is returned. An absent resultRecordCount counts as 1 here, so it also returns
          // only this page plus the next start. Only an explicit count of zero or less fetches the
          // remaining pages.
          if (!moreFeaturesRequired) {
            Future.successful((firstFeatures, -1))
          } else if (queryOptions.resultRecordCount.getOrElse(1) > 0) {
            // At this point we know that the user asked for a limited number of records, and not all query results
            val newOptions = getNextStart(queryOptions, features.size)
            // getNextStart always sets start to Some, so .get cannot hit None here.
            Future.successful((firstFeatures, newOptions.start.get))
          } else {
            val queryOptions2 = getNextStart(queryOptions, features.size)
            logger.debug(s"Getting next page starting at ${queryOptions2.start.get}")
            // Recursion sends one request per page and stops at the first page without an exceeded
            // limit. Later pages skip field types, so fields come from the first page only. The
            // unchanged count of zero or less keeps each nested call paging.
            queryFeaturesRawInternal(where, queryOptions2, returnFieldTypes = false).map { more =>
              (firstFeatures ++ more._2, -1)
            }
          }
        featureResults.map { r =>
          (fields, r._1, r._2)
        }
    }
  }

  /**
   * Query the layer for existing features that match the given where statement
   *
   * @param where        SQL Where clause
   * @param queryOptions Additional query options
   * @param hitReader    Implicit evidence that the given type can be read from the 'geometry' portion of the
   *                     response JSON
   * @tparam T Type to convert resulting feature geometries into
   * @return List of feature geometries returned by the query
   */
  def queryGeometries[T](where: String, queryOptions: QueryOptions = QueryOptions())(implicit hitReader: GeometryHitReader[T], format: Format[T], tag: WeakTypeTag[T]): Future[Stream[T]] = {
    queryGeometriesRawWithStart(where, queryOptions).map { result =>
      // Logs each geometry as the stream is consumed, before it is read.
      result._1.map { x => logger.debug(s"Geometry to read = $x"); x }.map(hitReader.read)
    }
  }

  /**
   * Query the layer for existing features that match the given where statement
   *
   * @param where        SQL Where clause
   * @param queryOptions Additional query options
   * @param hitReader    Implicit evidence that the given type can be read from the 'geometry' portion of the
   *                     response JSON
   * @tparam T Type to convert resulting feature geometries into
   * @return (List of feature geometries returned by the query, where to start on the next request, or -1 if no more
   *         results are present)
   */
  def queryGeometriesWithStart[T](where: String, queryOptions: QueryOptions = QueryOptions())(implicit hitReader: GeometryHitReader[T], format: Format[T], tag: WeakTypeTag[T]): Future[(Stream[T], Int)] = {
    queryGeometriesRawWithStart(where, queryOptions).map { result =>
      // toList forces the whole stream, but only when trace logging builds this message.
      logger.trace(s"Output features = ${result._1.toList}")
      (result._1.map(hitReader.read), result._2)
    }
  }

  /**
   * Query the layer for existing features that match the given where statement, getting raw geometry fields
   *
   * @param where        SQL Where clause
   * @param queryOptions Additional query options
   * @return List of feature geometries returned by the query
   */
  def queryGeometriesRaw(where: String, queryOptions: QueryOptions = QueryOptions()): Future[Stream[JsValue]] = {
    queryGeometriesRawWithStart(where, queryOptions).map(_._1)
  }

  /**
   * Query the layer for existing features that match the given where statement, getting raw geometries
   *
   * @param where        SQL Where clause
   * @param queryOptions Additional query options
   * @return (List of feature geometries returned by the query, where to start on the next request, or -1 if no more
   *         results are present)
   */
  def queryGeometriesRawWithStart(where: String, queryOptions: QueryOptions = QueryOptions()): Future[(Stream[JsValue], Int)] = {
    query(where, queryOptions).flatMap { json =>
      val features = (json \ FeatureLayerProperties.Features).validate[JsArray].handleJsError.value
      val spatialReference = (json \ FeatureLayerProperties.SpatialReference).validate[JsObject].handleJsError

      val moreFeaturesRequired = (json \ FeatureLayerProperties.ExceededTransferLimit).validate[Boolean].getOrElse(false)

      // Feature layers do not return the spatial reference as part of each geometry
      // So we explicitly add it here from the top-level portion of the response
      val featuresWithSpatial = features.map { feature =>
        // Copies the top-level spatial reference into each geometry. A feature whose geometry is
        // missing or not an object makes the transform return an error, .get throws, and the
        // returned future fails.
        feature.transform((JsPath \ FeatureLayerProperties.Geometry).json.update {
          JsPath.read[JsObject].map { geometry =>
            geometry + (FeatureLayerProperties.SpatialReference -> spatialReference)
          }
        }).get
      }

      val firstFeatures = featuresWithSpatial.toStream
      if (!moreFeaturesRequired) {
        Future.successful((firstFeatures, -1))
      } else if (queryOptions.resultRecordCount.getOrElse(1) > 0) {
        // At this point we know that the user asked for a limited number of records, and not all query results
        val newOptions = getNextStart(queryOptions, features.size)
        Future.successful((firstFeatures, newOptions.start.get))
      } else {
        val queryOptions2 = getNextStart(queryOptions, features.size)
        logger.debug(s"Getting next page starting at ${queryOptions2.start.get}")
        // Same paging as queryFeaturesRawInternal. queryGeometriesRaw drops the nested start, and
        // the combined result reports -1 because every page has been fetched.
        queryGeometriesRaw(where, queryOptions2).map { more =>
          (firstFeatures ++ more, -1)
        }
      }
    }
  }

  /**
   * Advances start by the number of features just received. Example: start None and 1000 retrieved
   * gives Some(1000); start Some(1000) and 500 retrieved gives Some(1500).
   */
  private def getNextStart(queryOptions: QueryOptions, numberRetrieved: Int) = {
    val oldStart = queryOptions.start.getOrElse(0)
    val newStart = oldStart + numberRetrieved

    queryOptions.copy(start = Some(newStart))
  }

  /**
   * Query the layer for existing features that match the given where statement
   *
   * @param where        SQL Where clause
   * @param queryOptions Additional query options
   * @param hitReader    Implicit evidence that the given type can be read from JSON
   * @tparam T Type of the feature
   * @return (feature OID, feature) pairs returned by the query
   */
  def queryFeaturesWithOid[T](where: String,
                              queryOptions: QueryOptions = QueryOptions())
                             (implicit hitReader: HitReader[T], format: Format[T], tag: WeakTypeTag[T]): Future[Stream[(Long, T)]] = {
    queryFeaturesRaw(where, queryOptions).map { result =>
      result.map { x =>
        val feature = hitReader.read(x)
        // Results need an attributes object with a Long objectId; otherwise this throws. Beyond
        // the first element that happens while the stream is consumed.
        val attributes = (x \ FeatureLayerProperties.Attributes).getOrElse {
          val exception = new WorkflowDataStoreException("Feature layer did not return expected data")
          throw exception
        }
        val oid = (attributes \ Fields.objectId).validate[Long].getOrElse {
          val exception = new WorkflowDataStoreException("Feature layer did not return expected data")
          throw exception
        }
        (oid, feature)
      }
    }
  }

  /**
   * Query the layer for existing features that match the given where statement
   *
   * @param where        SQL Where clause
   * @param queryOptions Additional query options
   * @return JSON response to the query
   */
  def query(where: String, queryOptions: QueryOptions = QueryOptions()): Future[JsValue] = {
    for {
      layerUrl <- futureLayerUrl
      client <- wSClient.url(s"$layerUrl/query")
      data = {
        val data = Map(
          "f" -> Seq("json"),
          "where" -> Seq(where)
        ) ++ queryOptions.asParamMap
        logger.trace(s"Getting features in layer $layerUrl: $data")
        data
      }
      response <- client
        .addHttpHeaders("webgisServerTrustKey" -> securityInfo.trustKey)
        .post(data)
    } yield response.json.getCheckedJson(logger)
  }

  /**
   * Get the object IDs (OIDs) of all features matching the filter.
   *
   * NOTE: If more than one feature matches the filter then multiple values are returned in the result.
   *
   * @param where SQL Where clause
   * @return List of OIDs of the features that match the where clause
   */
  def getOids(where: String): Future[Stream[Long]] = {
    for {
      layerUrl <- futureLayerUrl
      client <- wSClient.url(s"$layerUrl/query")
      data = {
        val data = Map(
          "f" -> Seq("json"),
          "where" -> Seq(where),
          "returnIdsOnly" -> Seq("true")
        )
        logger.trace(s"Getting feature OID in layer $layerUrl: $data")
        data
      }
      json <- {
        client
          .addHttpHeaders("webgisServerTrustKey" -> securityInfo.trustKey)
          .post(data)
          .map(_.json.getCheckedJson(logger))
      }
    } yield {
      json.\("objectIds").validate[JsArray].asOpt.map { arr =>
        // Entries that do not read as Long are dropped silently; a missing objectIds array gives
        // an empty stream.
        arr.value.toStream.flatMap(_.validate[Long].asOpt)
      }.getOrElse(Stream())
    }
  }

  /**
   * Get the object ID (OIDs) of a single feature matching the filter.
   *
   * NOTE: If more than one feature matches the filter then the first one returned is used.
   *
   * @param where SQL Where clause
   * @return The OID of the feature if any
   */
  def getOidForFeature(where: String): Future[Option[Long]] = {
    // First in the order the server returned the IDs.
    getOids(where).map(_.headOption)
  }

  /**
   * Get the count of existing features that match the given where statement
   *
   * @param where         SQL Where clause
   * @param distinctField If specified, return count distinct on this field
   * @return Count of existing features that match the filter
   */
  def getCount(where: String, distinctField: Option[String] = None): Future[Int] = {
    for {
      layerUrl <- futureLayerUrl
      client <- wSClient.url(s"$layerUrl/query")
      distinctFieldDataValues = distinctField.map { f =>
        Seq(
          ("outFields" -> Seq(f)),
          ("returnDistinctValues" -> Seq("true"))
        )
      }.getOrElse(Seq.empty)
      data = {
        val data = Map(
          "f" -> Seq("json"),
          "where" -> Seq(where),
          "returnCountOnly" -> Seq("true")
        ) ++ distinctFieldDataValues
        logger.trace(s"Getting feature count in layer $layerUrl: $data")
        data
      }
      response <- {
        client
          .addHttpHeaders("webgisServerTrustKey" -> securityInfo.trustKey)
          .post(data)
      }
    } yield {
      val json = response.json.getCheckedJson(logger)
      // A response without a readable count fails the returned future, with the response text in
      // the message.
      json.\("count").asOpt[Int].getOrElse {
        throw WorkflowDataStoreException(s"Unexpected count response: $json")
      }
    }
  }

  /**
   * Statistics about GP jobs, filtered in various ways
   *
   * @param where         SQL Where clause
   * @param distinctField If specified, return count distinct on this field
   * @param groupBy       If specified, return statistics broken down by this field
   * @param extent        Only consider features within this ESRI json extent
   * @return JSON response to the statistics query
   */
  def getJobStatistics(where: String, distinctField: Option[String] = None, groupBy: Option[String] = None, extent: Option[String] = None): Future[JsValue] = {
    for {
      layerUrl <- futureLayerUrl
      client <- wSClient.url(s"$layerUrl/query")
      distinctFieldDataValues = distinctField.map { f =>
        Seq(
          ("outFields" -> Seq(f)),
          ("returnDistinctValues" -> Seq("true"))
        )
      }.getOrElse(Seq.empty)
      groupByValue = groupBy match {
        // An empty group-by field is treated like none and returns a plain count.
        case None | Some("") =>
          Seq(("returnCountOnly" -> Seq("true")))
        case Some(f) =>
          Seq(
            ("groupByFieldsForStatistics" -> Seq(f)),
            ("outStatistics" -> Seq("""[{"onStatisticField":"job_id","outStatisticFieldName":"num","statisticType":"count"}]"""))
          )
      }
      extentValue = extent match {
        case None =>
          // With no extent an empty geometry parameter is still sent, and no geometryType.
          Seq(("geometry" -> Seq("")))
        case Some(spatialExtent) =>
          Seq(
            ("geometry" -> Seq(spatialExtent)),
            ("geometryType" -> Seq("esriGeometryEnvelope"))
          )
      }
      data = {
        val data = Map(
          "f" -> Seq("json"),
          "where" -> Seq(where)
        ) ++ groupByValue ++ distinctFieldDataValues ++ extentValue
        logger.trace(s"Getting feature count in layer $layerUrl: $data")
        data
      }
      json <- {
        client
          .addHttpHeaders("webgisServerTrustKey" -> securityInfo.trustKey)
          .post(data)
          .map(_.json.getCheckedJson(logger))
      }
    } yield json
  }

  /**
   * Get statistics
   *
   * @param where   SQL Where clause
   * @param type    Statistic type
   * @param onField Field to perform aggregation
   * @return The statistic value of the first result
   */
  def getStats(where: String, `type`: String, onField: String): Future[Long] = {
    // The same name is used for outFields and outStatisticFieldName, and the result is read back
    // from attributes under it.
    val outName = "statsField"
    for {
      layerUrl <- futureLayerUrl
      client <- wSClient.url(s"$layerUrl/query")
      data = {
        val data = Map(
          "f" -> Seq("json"),
          "where" -> Seq(where),
          "outFields" -> Seq(outName),
          "outStatistics" -> Seq(s"""[{"onStatisticField":"$onField","outStatisticFieldName":"$outName","statisticType":"${`type`}"}]""")
        )
        logger.trace(s"Getting feature count in layer $layerUrl: $data")
        data
      }
      json <- {
        client
          .addHttpHeaders("webgisServerTrustKey" -> securityInfo.trustKey)
          .post(data)
          .map(_.json.getCheckedJson(logger))
      }
    } yield {
      val features = (json \ FeatureLayerProperties.Features).validate[JsArray].handleJsError.value
      features.headOption.map { j =>
        (j \ FeatureLayerProperties.Attributes \ outName).validate[Long].handleJsError
      }.getOrElse {
        // A response with no features fails the future rather than returning a default.
        throw WorkflowDataStoreException("No statistics results found")
      }
    }
  }

  /**
   * Simple update statement
   *
   * @param where  SQL WHERE clause
   * @param fields Pairs of (field name => new value to set)
   * @return Number of rows updated
   */
  def calculate(where: String, fields: Map[String, JsValue]): Future[Long] = {
    val values = fields.map {
      case (fieldName, value) =>
        Json.obj(
          "field" -> JsString(fieldName),
          "value" -> value
        )
    }.toSeq
    calculateInternal(where, JsArray(values).toString)
  }

  /**
   * Field calculate statement
   *
   * @param where         SQL WHERE clause
   * @param sqlExpression Pairs of (field name => SQL expression)
   * @return Number of rows updated
   */
  def calculateBySqlExpression(where: String, sqlExpression: Map[String, String]): Future[Long] = {
    val expressions = sqlExpression.map {
      case (fieldName, expression) =>
        Json.obj(
          "field" -> JsString(fieldName),
          "sqlExpression" -> expression
        )
    }.toSeq
    calculateInternal(where, JsArray(expressions).toString)
  }

  private def calculateInternal(where: String, expression: String) = {
    for {
      layerUrl <- futureLayerUrl
      client <- wSClient.url(s"$layerUrl/calculate")
      data = {
        val data = Map(
          "f" -> Seq("json"),
          "where" -> Seq(where),
          "calcExpression" -> Seq(expression)
        )
        logger.trace(s"Updating features via calculate in layer $layerUrl: $data")
        data
      }
      json <- {
        client
          .addHttpHeaders("webgisServerTrustKey" -> securityInfo.trustKey)
          .post(data)
          .map(_.json.getCheckedJson(logger))
      }
    } yield {
      // Returns 0 both when calculate reports failure and when the count is missing, so 0 alone
      // does not tell failure from no matching rows.
      if ((json \ "success").validate[Boolean].getOrElse(false)) (json \ "updatedFeatureCount").validate[Long].getOrElse(0L)
      else 0L
    }
  }

  def applyEdits[T](adds: Seq[(String, T)] = Nil,
                    updates: Seq[(String, T)] = Nil,
                    deletes: Seq[String] = Nil,
                    attachmentAdds: Seq[Attachment] = Nil,
                    attachmentUpdates: Seq[Attachment] = Nil,
                    attachmentDeletes: Seq[String] = Nil)
                   (implicit indexable: Indexable[T], format: Format[T]): Future[Done] = {
    // Both adds and updates are keyed by global ID, matching useGlobalIds below. .as throws
    // directly to the caller if attributes is missing or not an object.
    def addGlobalId(id: String, obj: T): JsObject = {
      val partialJson = indexable.json(obj)
      val jsonWithGlobalId = (partialJson \ FeatureLayerProperties.Attributes).as[JsObject] + (Fields.globalId -> JsString(id))
      Json.obj(
        FeatureLayerProperties.Attributes -> jsonWithGlobalId
      )
    }

    val addsWithIds = adds.map {
      case (id, add) => addGlobalId(id, add)
    }
    val updatesWithIds = updates.map {
      case (id, update) => addGlobalId(id, update)
    }
    val attachments = Json.obj()
      .conditionalAdd(attachmentAdds, attachmentAdds.nonEmpty, "adds")
      .conditionalAdd(attachmentUpdates, attachmentUpdates.nonEmpty, "updates")
      .conditionalAdd(attachmentDeletes, attachmentDeletes.nonEmpty, "deletes")

    // attachments is always sent, as an empty object when there are no attachment changes.
    val mutableData: scala.collection.mutable.Map[String, Seq[String]] =
      scala.collection.mutable.Map("attachments" -> Seq(attachments.toString()))

    // Only add the operations to the request if there are changes to that operation
    if (addsWithIds.nonEmpty) {
      mutableData += "adds" -> Seq(Json.toJson(addsWithIds).toString)
    }
    if (updatesWithIds.nonEmpty) {
      mutableData += "updates" -> Seq(Json.toJson(updatesWithIds).toString)
    }
    if (deletes.nonEmpty) {
      mutableData += "deletes" -> Seq(Json.toJson(deletes).toString)
    }

    for {
      layerUrl <- futureLayerUrl
      client <- wSClient.url(s"$layerUrl/applyEdits")
      data = {
        val immutableData = mutableData.toMap + (
          "f" -> Seq("json"),
          "rollbackOnFailure" -> Seq("true"),
          "useGlobalIds" -> Seq("true")
          )
        logger.trace(s"Applying edits to layer $layerUrl: $immutableData")
        immutableData
      }
      rawJson <- {
        client
          .addHttpHeaders("webgisServerTrustKey" -> securityInfo.trustKey)
          .post(data)
          .map(_.json)
      }
    } yield {
      // The call succeeds if a success field appears anywhere in the response. Individual success
      // values are not checked beyond getCheckedJsonRecursive.
      val json = rawJson.getCheckedJsonRecursive(logger)
      if ((json \\ "success").isEmpty) {
        throw new WorkflowDataStoreException("No edits were applied")
      }
      Done
    }
  }

  /**
   * Get metadata about the attachments for a feature
   *
   * @param attachmentId Id of the feature in the table layer
   * @return Metadata of the feature's attachments
   */
  def getFeatureAttachmentMetadata(attachmentId: String): Future[Seq[esri.workflow.models.da.AttachmentInfo]] = {
    for {
      layerUrl <- futureLayerUrl
      client <- wSClient.url(s"$layerUrl/queryAttachments")
      data = {
        Map(
          "f" -> Seq("json"),
          "globalIds" -> Seq(attachmentId),
          "returnUrl" -> Seq("true")
        )
      }
      // This is a plain Future value rather than a generator, so the next generator flatMaps on
      // it.
      json = client
        .addHttpHeaders("webgisServerTrustKey" -> securityInfo.trustKey)
        .post(data)
        .map(_.json.getCheckedJsonRecursive(logger))
      group <- json.map {
        json =>
          (json \ FeatureLayerProperties.AttachmentGroups).validate[Seq[DataStoreAttachment]].handleJsError.headOption
      }
    } yield group.map(_.attachmentInfos).getOrElse(Seq.empty)
  }

  /**
   * Get a single feature attachment by url, as a stream that must be consumed
   *
   * @param attachmentUrl Url directly to the attachment
   * @return A stream of the attachment's content
   */
  def getFeatureAttachment(attachmentUrl: String): Future[Source[ByteString, _]] = {
    for {
      client <- wSClient.url(attachmentUrl)
      response <- client
        .withQueryStringParameters("f" -> "json")
        .addHttpHeaders("webgisServerTrustKey" -> securityInfo.trustKey)
        .stream()
    } yield {
      // first lives outside the stream, so the returned Source is meant to be run once. A second
      // run would skip the first-chunk check.
      var first = true
      response.bodyAsSource.map {
        x =>
          // A first chunk without a content disposition that looks like JSON mentioning "error"
          // is parsed and checked as a feature layer response; the content itself passes through unchanged
          if (first &&
            response.header("Content-Disposition").isEmpty &&
            x.nonEmpty &&
            x(0) == '{'.toByte) {
            first = false
            val str = x.decodeString(StandardCharsets.UTF_8)
            // Only the first chunk is examined, and only when it starts with '{' and no
            // Content-Disposition header was returned.
            if (str.contains("error")) {
              logger.debug(s"Potential error detected = $str")
              // Only parsing is inside Try, so unparsable text passes through. getCheckedJson runs
              // outside it; if it throws, the stream fails at this chunk. Its result is discarded.
              Try {
                Json.parse(x.toArray)
              }.toOption.map(_.getCheckedJson(logger))
            }
            x
          } else {
            first = false
            x
          }
      }
    }
  }

  /**
   * Does this feature layer exist?
   *
   * @return Boolean
   */
  def exists: Future[Boolean] = {
    // Sends no request: true only means the URL future completed successfully.
    futureLayerUrl.map(_ => true).recover {
      case _ => false
    }
  }

  /**
   * Get the id of the feature layer (from the end of its uri)
   *
   * @return Numeric id of the layer
   */
  def id: Future[Int] = {
    // Example: a URL ending in /FeatureServer/3 gives 3. A non-numeric last segment, or a trailing
    // slash leaving it empty, makes toInt throw and fails the future.
    futureLayerUrl.map(url => url.substring(url.lastIndexOf("/") + 1).toInt)
  }
}

object FeatureLayer {

  def apply(layerUrl: Future[String], securityInfo: SecurityInfo, wsClient: ArcGISClient)
           (implicit executionContext: ExecutionContext): FeatureLayer = {
    new FeatureLayer(layerUrl, securityInfo, wsClient)
  }

  /**
   * Wraps the URL in an already-completed future, so exists is always true for layers built this
   * way.
   */
  def apply(layerUrl: String, securityInfo: SecurityInfo, wsClient: ArcGISClient)
           (implicit executionContext: ExecutionContext): FeatureLayer = {
    new FeatureLayer(Future.successful(layerUrl), securityInfo, wsClient)
  }
}
