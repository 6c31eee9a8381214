package esri.workflow.models.arcade

import com.esri.arcgis.arcade.ArcadeException
import com.esri.arcgis.arcade.fn.FunctionAnnotations.NewFunctionAPI
import com.esri.core.geometry.{ Geometry, SpatialReference }
import esri.workflow.WorkflowConstants
import esri.workflow.WorkflowConstants.SystemSettings
import esri.workflow.da.Database
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.exceptions.ArcadeNoValueException
import esri.workflow.models.da.DataStoreSettingValue
import esri.workflow.utils.{ CaseInsensitiveOrdered, GeomUtils }
import play.api.Configuration
import play.api.libs.json.{ JsArray, JsValue, Json }

import scala.collection.immutable.TreeMap

/**
  * Workflow general Arcade functions
  *
  * @param db A database
  * @param config A Play configuration
  * @param geomUtils An object providing geometry-related utility functions
  * @param allowDecrypt Whether to allow decryption of encrypted settings
  * @param ctx Request context
  * @param parseMode Arcade parse mode
  */
class WorkflowGeneralArcadeFunctions(db: Database, val config: Configuration, geomUtils: GeomUtils,
                                     val allowDecrypt: Boolean = false)(implicit ctx: RequestContext, parseMode: ArcadeParseMode)
  extends ArcadeFunctions {

  /**
    * Get all settings, keyed case-insensitively by property name
    */
  private lazy val settings: Map[String, DataStoreSettingValue] = {
    // Loaded once per instance and blocking. Later Setting calls read this snapshot and do not see
    // changes made afterwards.
    val s = AwaitFuture(db.configDB.getSettings(ctx))(timeout).blockingWait
    // The case-insensitive ordering makes "Foo" and "foo" one key. If names differ only by case,
    // the later entry wins.
    TreeMap(s.map(x => x.propName -> x): _*)(CaseInsensitiveOrdered)
  }

  /**
    * Get a workflow setting value, excluding system settings
    *
    * @param settingName The name of the setting. This parameter is case insensitive.
    * @return
    */
  @NewFunctionAPI
  def Setting(settingName: String): String = {
    // System settings are excluded, so asking for one raises ArcadeNoValueException, the same as
    // asking for an unknown name.
    val t = settings.filterKeys(x => !SystemSettings.allSystemSettings.contains(x)).getOrElse(
      settingName, throw new ArcadeNoValueException(s"Setting $settingName does not exist")
    )

    // If the current user does not have permission to decrypt settings, and the setting is encrypted, do not bother
    // attempting to decrypt it, and return mask characters instead
    val unencoded = if (!t.encrypted || allowDecrypt) t.value.getOrElse("") else "***"

    // Encoding follows parseMode and applies to the "***" mask as well as to real values.
    ArcadeHelper.encodeValue(unencoded)(parseMode)
  }

  /**
    * Get the first feature matching a desired geometry type of an ArcGIS geometry object from a GeoJSON
    * FeatureCollection
    *
    * @param featureCollectionAsString A GeoJSON FeatureCollection
    * @param geometryType The desired geometry type. Recognized values are "Point", "Line" and "Polygon" (case
    *                     insensitive)
    * @return
    */
  @NewFunctionAPI
  def GeoJsonToEsriJson(featureCollectionAsString: String, geometryType: String): Geometry = {
    // Filters by type. The one-argument overload takes the first feature whatever its type.
    GeoJsonToEsriJsonHelper(featureCollectionAsString, Some(geometryType))
  }

  /**
    * Get the first feature of an ArcGIS geometry object from a GeoJSON FeatureCollection
    *
    * @param featureCollectionAsString A GeoJSON FeatureCollection
    * @return
    */
  @NewFunctionAPI
  def GeoJsonToEsriJson(featureCollectionAsString: String): Geometry = {
    GeoJsonToEsriJsonHelper(featureCollectionAsString)
  }

  /**
    * Get a feature from a GeoJSON FeatureCollection matching an optional desired geometry type. If no target geometry is
    * specified, return the first feature.
    *
    * @param featureCollectionAsString A GeoJSON FeatureCollection
    * @param geometryType An optional desired geometry type. Recognized values are "Point", "Line" and "Polygon" (case
    *                     insensitive)
    * @return
    */
  private def GeoJsonToEsriJsonHelper(featureCollectionAsString: String, geometryType: Option[String] = None): Geometry =
  {
    // Parse errors are logged and rethrown unchanged, not wrapped as ArcadeException like the
    // later failures.
    val featureCollection: JsValue = try {
      Json.parse(featureCollectionAsString)
    } catch {
      case ex: Exception =>
        logger.warn("Unexpected GeoJSON: unable to parse as JSON", ex)
        throw ex
    }

    // A missing or non-array "features" fails here. An empty array passes and fails at the match
    // below.
    val features = (featureCollection \ "features").asOpt[JsArray].map(_.value) getOrElse {
      logger.warn("Unexpected GeoJSON: cannot find 'features'")
      throw new ArcadeException("Unexpected GeoJSON")
    }

    // Only the parameter is lowercased. Feature types must use GeoJSON's exact casing, for example
    // "MultiPolygon".
    val geometryTypeToMatch = geometryType.map(_.toLowerCase)

    val matchingFeature: JsValue = features.find { feature =>
      // A feature with no geometry type gets "" and never matches a named type. It can still be
      // picked when the type is unrecognised or absent.
      val featureGeomType: String = (feature \ "geometry" \ "type").asOpt[String].getOrElse("")
      geometryTypeToMatch match {
        case Some("point") => featureGeomType == "Point" || featureGeomType == "MultiPoint"
        case Some("line") => featureGeomType == "LineString" || featureGeomType == "MultiLineString"
        case Some("polygon") => featureGeomType == "Polygon" || featureGeomType == "MultiPolygon"
        case Some(x) =>
          logger.warn(s"Unexpected geometry type parameter $x, returning first feature in feature collection")
          true
        case None => true
      }
    } getOrElse {
      // Reached when features is empty or none match. geometryType is logged as an Option, for
      // example Some(Line).
      logger.warn(s"Unexpected GeoJSON: cannot find any features with matching geometry type $geometryType")
      throw new ArcadeException("Unexpected GeoJSON")
    }

    val mapGeometry = try {
      geomUtils.getMapGeometryFromGeoJSONFeature(matchingFeature)
    } catch {
      // Only the ArcadeException reaches the caller. The feature text is logged at debug level
      // only.
      case ex: Exception =>
        logger.error("Unable to read GeoJSON")
        logger.debug(s"Attempted to read GeoJSON from $matchingFeature")
        throw new ArcadeException("Unexpected GeoJSON")
    }

    // The result is always projected to WEB_MERCATOR_WKID, whatever the source spatial reference.
    geomUtils.projectMapGeometry(mapGeometry, SpatialReference.create(WorkflowConstants.WEB_MERCATOR_WKID)).getGeometry
  }
}
