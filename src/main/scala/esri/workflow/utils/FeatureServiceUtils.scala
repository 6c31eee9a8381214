/*
 * Resolves a feature service's URL from its portal item, builds query parameters (adding a
 * federated server token for secure services), and queries one layer by matching its unique-id
 * field against a linking value. querySingleField and queryGeometry both go through
 * getFeatureLayerInfo. For survey forms, that method first swaps in a related feature service
 * found through cached portal related-item lookups, then calls queryLayer. queryLayer resolves the
 * URL, then the parameters, then posts to the layer's query endpoint. All results are Futures, and
 * lookup failures surface as WorkflowException or PortalException.
 */
package esri.workflow.utils

import java.time.{Instant, ZoneOffset, ZonedDateTime}
import javax.inject.Inject

import com.esri.core.geometry.MapGeometry
import esri.workflow.WorkflowConstants._
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.exceptions.{PortalException, WorkflowException}
import esri.workflow.models.portal.{PortalContentClient, PortalUrlProvider, RelatedItemData, RelatedItemQueryOptions}
import esri.workflow.models.rest.{FeatureServiceProperties, _}
import esri.workflow.utils.JsonHelpers._
import esri.workflow.utils.arcgisClient.ArcGISClient
import play.api.Logger
import play.api.cache.AsyncCacheApi
import play.api.libs.json.{JsNull, JsObject, JsValue}

import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

class FeatureServiceUtils @Inject()(val urlProvider: PortalUrlProvider, val portalContentClient: PortalContentClient, val ws: ArcGISClient, val cache: AsyncCacheApi, val geomUtils: GeomUtils, val tokenHelper: PortalTokenHelper)(implicit val ec: ExecutionContext) {

  private val logger = Logger(this.getClass)

  /**
   * Every request carries f=json; a token is added only when secure is Some(true), so both None
   * and Some(false) yield just the base map.
   */
  def getQueryParameters(serverUrl: String, fsProps: FeatureServiceProperties)(implicit ctx: RequestContext): Future[Map[String, Seq[String]]] = {
    val base = Map("f" -> Seq("json"))
    fsProps.secure.map { isSecure =>
      if (isSecure) {
        // The token is requested for this particular server using the caller's portal token, and a
        // failure there fails the whole parameter Future.
        val baseToken: Future[Map[String, Seq[String]]] = tokenHelper.getFederatedServerToken(serverUrl, ctx.token).map(serverToken => base + ("token" -> Seq(serverToken)))
        baseToken
      } else Future.successful(base)
    }.getOrElse(Future.successful(base))
  }

  /**
   * The current portal uses the content client with the caller's token and prefers privateUrl over
   * url. Other portals and ArcGIS Online fetch the item JSON with no token parameter and read its
   * url field.
   */
  def getFeatureServiceUrl(fsProps: FeatureServiceProperties)(implicit ctx: RequestContext): Future[String] = {

    def dropTrailingSlash(intermediateUrl: String) : String = {
      if (intermediateUrl.takeRight(1) == "/") {
        intermediateUrl.dropRight(1)
      } else {
        intermediateUrl
      }
    }

    def getUrlFromPublicItem(portalUrl: String, fsItemId: String): Future[String] = {
      for {
        client <- ws.url(s"$portalUrl/sharing/rest/content/items/$fsItemId")
        response <- client.withQueryStringParameters("f" -> "json").get()
      } yield {
        val result: String = (response.json.getCheckedJson(logger) \ "url").validate[String].handleJsError
        result
      }
    }

    fsProps.getPortalType match {
      // The exception thrown inside map becomes a failed Future when neither privateUrl nor url is
      // set.
      case PortalType.Current => portalContentClient.getItem(fsProps.itemId, ctx.token).map { item =>
        item.privateUrl.getOrElse(item.url.getOrElse(throw new WorkflowException("Unable to determine feature service URL")))
      }
      case PortalType.Other => {
        // A missing portalUrl is thrown directly here, not returned as a failed Future.
        val intermediateUrl = fsProps.portalUrl.getOrElse(throw new WorkflowException("Missing required value"))
        getUrlFromPublicItem(dropTrailingSlash(intermediateUrl), fsProps.itemId)
      }
      case PortalType.ArcGISOnline => getUrlFromPublicItem(AGOL_URL, fsProps.itemId)
    }
  }

  /**
   * The URL must be resolved before the parameters, because the token is fetched for that server.
   * Caller parameters are appended last with ++, so a caller-supplied key such as "f" replaces the
   * base value.
   */
  def queryLayer( fsProps: FeatureServiceProperties,
                  queryParameters: Map[String, Seq[String]])(implicit ctx: RequestContext): Future[JsValue] = {
    // we need to get the server url
    for {
      fsUrl <- getFeatureServiceUrl(fsProps)
      basicParams <- getQueryParameters(fsUrl, fsProps)
      queryUrl = s"$fsUrl/${fsProps.layerId}/query"
      _ = logger.trace(s"Querying feature url=$queryUrl, parameters=$queryParameters")
      parameters = basicParams ++ queryParameters
      client <- ws.url(queryUrl)
      response <- client.post(parameters)
    } yield {
      response.json.getCheckedJson(logger)
    }
  }

  /**
   * With no field name, outFields is sent as an empty string. returnGeometry is sent as "true" or
   * "false".
   */
  private def getFeatureLayerInfo(fsProps: FeatureServiceProperties, maybeFieldName: Option[String], linkingValue: String, ctx: RequestContext, returnGeometry: Boolean = false): Future[JsValue] = {
    val fsUniqueId = fsProps.featureServiceUniqueId

    logger.trace(s"FS unique id: $fsUniqueId")

    val fieldName = maybeFieldName.getOrElse("")

    // single quotes inside the quoted value are doubled so they stay part of the value
    val quotedLinkingValue = String.valueOf(linkingValue).replace("'", "''")

    // For example, the value O'Brien becomes the clause <uniqueId>='O''Brien'.
    val queryParams = Map(
      "where" -> Seq(s"$fsUniqueId='$quotedLinkingValue'"),
      "outFields" -> Seq(fieldName),
      "returnGeometry" -> Seq(returnGeometry.toString))

    logger.trace(s"Query parameters constructed for querying feature service layer $queryParams")

    // Only items whose itemType contains SurveyForm trigger the related-service lookup; the rest
    // query fsProps unchanged.
    val isSurveyForm = fsProps.itemType.contains(ExtendedPropertyItemType.SurveyForm)

    val getSurveyItemId: Future[Option[RelatedItemData]] = if (isSurveyForm) {
      // A missing portalType defaults to the current portal for the survey lookup.
      getSurveyRelatedItem(fsProps.itemId, fsProps.portalType.getOrElse(PortalType.Current), fsProps.portalUrl)(ctx.token).map(item => Some(item))
    } else Future.successful(None)

    for {
      surveyRelatedItem <- getSurveyItemId
      updatedFSProps = if (surveyRelatedItem.isDefined) fsProps.copy(surveyRelatedItem.get.id) else fsProps
      // Any failure of the quoted query is retried unquoted only when the linking value parses as
      // a number. For example, "42" retries with <uniqueId>=42, while "abc" lets the original
      // failure propagate.
      result <- queryLayer(updatedFSProps, queryParams)(ctx).recoverWith { case _: Throwable if isNumericLiteral(linkingValue) =>
        // try it without the single quotes, in case it's a numeric field
        queryLayer(updatedFSProps, queryParams.updated("where", Seq(s"$fsUniqueId=$linkingValue")))(ctx)
      }
    } yield result
  }

  /**
   * BigDecimal parsing accepts forms such as "-2.5" and "1e3"; an empty string fails.
   */
  private def isNumericLiteral(value: String): Boolean = Try(BigDecimal(value)).isSuccess

  /**
   * Only the first returned feature is used. The spatial reference comes from the top-level
   * result, with wkid taking precedence over wkt.
   */
  def queryGeometry(fsProps: FeatureServiceProperties, linkingValue: String)(implicit ctx: RequestContext): Future[MapGeometry] = {
    getFeatureLayerInfo(fsProps, None, linkingValue, ctx, returnGeometry = true).map { result =>
      // head on an empty features array gives an undefined lookup, so toOption is None and the
      // exception below is thrown.
      val maybeFeature = (result \ FeatureLayerProperties.Features).head.toOption

      val feature = maybeFeature.getOrElse(throw new WorkflowException("No features were returned from the feature layer"))

      val spatialReferenceJson: JsObject = (result \ "spatialReference").validate[JsObject].handleJsError

      val spatialReference = if (spatialReferenceJson.keys.contains("wkid")) {
        com.esri.core.geometry.SpatialReference.create((spatialReferenceJson \ "wkid").validate[Int].handleJsError)
      } else com.esri.core.geometry.SpatialReference.create((spatialReferenceJson \ "wkt").validate[String].handleJsError)

      val jsonGeometry = (feature \ FeatureLayerProperties.Geometry).validate[JsValue].handleJsError
      val mapGeometry = geomUtils.readJsonGeometry(jsonGeometry)
      mapGeometry.setSpatialReference(spatialReference)
      mapGeometry
    }
  }

  /**
   * The returned value's runtime type depends on the field type: Int, Double, Float, ZonedDateTime
   * or String, or "" for JSON null.
   */
  def querySingleField(fsProps: FeatureServiceProperties, fieldName: String, linkingValue: String)(implicit ctx: RequestContext): Future[Any] = {
    getFeatureLayerInfo(fsProps: FeatureServiceProperties, Some(fieldName), linkingValue, ctx).map { result =>
      logger.debug(s"Results of layer query for single field, $fieldName: ${result.toString}")
      val attributes = ((result \ FeatureLayerProperties.Features).head \ FeatureLayerProperties.Attributes).validate[JsObject].handleJsError

      // Attribute keys are matched case-insensitively, so "NAME" finds "name". No match throws
      // WorkflowException.
      val propValue = attributes.keys.find(_.equalsIgnoreCase(fieldName)).map(foundKey => attributes \ foundKey)
        .getOrElse(throw new WorkflowException(s"Could not get field $fieldName from feature service layer"))

      // The type is read from the first entry of the fields array, not looked up by field name.
      val rawFieldType = (result \ FeatureLayerProperties.Fields).head \ Fields.`type`

      logger.trace(s"Results of layer query: propValue=$propValue, fieldType=$rawFieldType")

      if (propValue.isEmpty) {
        throw new WorkflowException(s"Could not extract value for '$fieldName' from Feature Service layer query")
      } else {
        val value = propValue.get
        // A JSON null maps to an empty string whatever the field type.
        if (value.equals(JsNull)) {
          ""
        } else {
          rawFieldType.as[String] match {
            case "esriFieldTypeSmallInteger" => propValue.as[Int]
            // Dates are milliseconds since the epoch, converted at UTC; 86400000 becomes one day
            // after the epoch at offset Z.
            case "esriFieldTypeDate" => ZonedDateTime.ofInstant(Instant.ofEpochMilli(propValue.as[Long]), ZoneOffset.UTC)
            case "esriFieldTypeDouble" => propValue.as[Double]
            case "esriFieldTypeInteger" => propValue.as[Int]
            case "esriFieldTypeSingle" => propValue.as[Float]
            // Unlisted types are read as strings, so a non-string JSON value here fails
            // as[String].
            case _ => propValue.as[String]
          }
        }
      }
    }
  }

  /**
   * Results are cached for ten minutes. Every key includes the token, so cached items are not
   * shared across tokens.
   */
  private def getSurveyRelatedItem(id: String, portalType: PortalType, portalUrl: Option[String])(implicit token: String): Future[RelatedItemData] = {
    def getKey(portalType: PortalType, id: String)(implicit token: String) = {
      portalType match {
        case PortalType.Current => s"${id}_$token"
        case PortalType.ArcGISOnline => s"${id}_${portalType}_$token"
        case PortalType.Other =>
          // For other portals the key includes the URL's host, or an empty host when portalUrl is
          // absent or unparseable.
          val host = portalUrl.flatMap(url => Try(new java.net.URL(url).getHost).toOption).getOrElse("")
          s"${id}_${portalType}_${host}_$token"
      }
    }

    cache.getOrElseUpdate[RelatedItemData](getKey(portalType, id), 10.minutes) {
      logger.trace(s"Getting related feature service item for survey form $id")
      // first try finding related services with entity "Survey2Data"
      for {
        // A failure of the Survey2Data lookup is logged and treated as no result, so the fallback
        // still runs.
        stakeholderView  <- getRelatedItem(id, portalType, portalUrl, token, RelatedItemQueryOptions("Survey2Data", "forward"), Some("Feature Service")).recover {
          case e: Throwable =>
            logger.warn("Unable to find feature service stakeholder view", e)
            None
        }
        // The fallback lookup runs only when the first found nothing. Its failure is replaced by a
        // PortalException.
        submitterView <- if (stakeholderView.isEmpty) {
          // fall back to the "Survey2Service" entity
          getRelatedItem(id, portalType, portalUrl, token, RelatedItemQueryOptions("Survey2Service", "forward"), Some("Feature Service")).recover {
            case e:Throwable =>
              logger.error("Unable to find feature service stakeholder or submitter view", e)
              throw PortalException("Unable to find related feature service for survey form")
          }
        } else {
          Future.successful(None)
        }
      } yield stakeholderView.orElse(submitterView).getOrElse({
        logger.error("Unable to find feature service stakeholder or submitter view")
        throw PortalException("Unable to find related feature service for survey form")
      })
    }
  }

  /**
   * Returns the first related item, after an optional case-insensitive type filter, or None when
   * nothing remains.
   */
  private def getRelatedItem(id: String, portalType: PortalType, portalUrl: Option[String], token: String, options : RelatedItemQueryOptions, filterByType: Option[String] = None): Future[Option[RelatedItemData]] = {

    logger.trace(s"Getting related item for item with id=$id, portalType=$portalType, portalUrl=$portalUrl, options=$options, filterByType=$filterByType")

    portalContentClient.getRelatedItems(id, token, portalType, portalUrl, options).map { items =>
      logger.trace(s"Got related items: $items")
      val relatedItems = items.validate[Seq[RelatedItemData]].handleJsError

      val filteredItems = filterByType.map { typeFilter =>
        logger.trace(s"Filtering related items by type='$typeFilter''")
        // The filter compares the requested type against each item's type ignoring case, so
        // "feature service" matches "Feature Service".
        relatedItems.filter(typeFilter equalsIgnoreCase _.`type`)
      }.getOrElse(relatedItems)

      logger.trace(s"Filtered related items: $filteredItems")

      filteredItems.headOption
    }
  }

}

object FeatureServiceUtils
