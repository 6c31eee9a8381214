package esri.workflow.utils

import com.google.inject.Inject
import esri.workflow.exceptions.InvalidGeoJsonException
import play.api.Logger
import play.api.libs.json._
import com.esri.arcgis.st.geometry._
import esri.workflow.models.da.JobGeometry
import esri.workflow.models.steps.GeometryType
import com.esri.core.geometry.{Envelope, Geometry, OperatorBuffer, OperatorExportToJson, OperatorGeneralize, OperatorImportFromGeoJson, OperatorImportFromJson, OperatorProject, SpatialReference}

class GeomUtils @Inject()(operatorBuffer: OperatorBuffer,
                          operatorGeneralize: OperatorGeneralize,
                          operatorProject: OperatorProject,
                          operatorImportFromGeoJson: OperatorImportFromGeoJson) {

  private lazy val logger = Logger(this.getClass)

  /**
   * Buffer a MapGeometry
   * @param mapGeometry MapGeometry to buffer
   * @param distance Buffer distance, in units of the spatial reference
   * @return A new MapGeometry buffered by the specified distance
   */
  def buffer(mapGeometry: MapGeometry, distance: Double): MapGeometry = {
    // The distance uses the spatial reference's units. The result keeps the input's spatial
    // reference.
    val newGeom = operatorBuffer.execute(mapGeometry.getGeometry, mapGeometry.getSpatialReference, distance, null)
    new MapGeometry(newGeom, mapGeometry.getSpatialReference)
  }

  /**
   * Simplify a MapGeometry
   * @param mapGeometry MapGeometry to generalize
   * @param maxDeviation Controls how simple the output geometry should be. See OperatorGeneralize doc for details.
   * @return A new MapGeometry that may have fewer paths and/or vertices
   */
  def generalize(mapGeometry: MapGeometry, maxDeviation: Double): MapGeometry = {

    // false keeps parts that degenerate during generalization instead of removing them.
    val newGeom = operatorGeneralize.execute(mapGeometry.getGeometry, maxDeviation, false, null)
    logger.trace(s"Generalized geometry = $newGeom")
    new MapGeometry(newGeom, mapGeometry.getSpatialReference)
  }

  /**
   * Validate that a JSON string is valid geometry that matches the expected geometry type.
   * @param jsonString Input JSON string to validate
   * @param expectedGeometryType Expected/desired GeometryType
   * @return True if geometry is valid, else false
   */
  def validateJsonGeometry(jsonString: String, expectedGeometryType: GeometryType): Boolean = {
    scala.util.Try(readJsonGeometry(jsonString, expectedGeometryType)).toOption.flatten.isDefined
  }

  /**
   * Read a JSON string as geometry
   * @param jsonString JSON string to convert
   * @param expectedGeometryType Expected/desired GeometryType
   * @return Some(MapGeometry) if the JSON represents a valid geometry with
   *         a geometry type that matches the expected type, else None
   */
  def readJsonGeometry(jsonString: String, expectedGeometryType: GeometryType): Option[MapGeometry] = {
    // Parse errors are not caught here and propagate as exceptions. Only an unsupported or
    // mismatched type yields None.
    val mapGeometry = readJsonGeometry(jsonString)
    val parsedGeometryType = mapGeometry.getGeometry.getType match {
      // A single Point is treated as Multipoint, so it passes only a Multipoint expectation.
      case Geometry.Type.Point | Geometry.Type.MultiPoint =>
        Some(GeometryType.Multipoint)
      case Geometry.Type.Polyline =>
        Some(GeometryType.Polyline)
      case Geometry.Type.Polygon =>
        Some(GeometryType.Polygon)
      case _ =>
        logger.error(s"Unsupported geometry type: ${mapGeometry.getGeometry.getType}")
        None
    }

    parsedGeometryType.flatMap {
      // The backticks compare against the parameter. Without them, the pattern binds a new name
      // and every parsed type would match.
      case `expectedGeometryType` => Some(mapGeometry)
      case _ => None
    }
  }

  def readJsonGeometry(jsonStr: String): MapGeometry = OperatorImportFromJson.local.execute(Geometry.Type.Unknown, jsonStr)

  def readJsonGeometry(json: JsValue): MapGeometry = readJsonGeometry(json.toString)

  def writeJsonGeometry(mapGeometry: MapGeometry): String = OperatorExportToJson.local.execute(mapGeometry.getSpatialReference, mapGeometry.getGeometry)

  def getBoundingBox(mapGeometry: MapGeometry, padding: Option[Double]): Envelope = {
    val env = getEnvelope(mapGeometry.getGeometry)
    // Padding is added on both sides of each axis. For example, x 0..10 and y 0..4 with padding 2
    // becomes x -2..12 and y -2..6. None leaves the exact bounds.
    padding.foreach(factor => env.inflate(factor, factor))
    env
  }

  private def getEnvelope(geometry: Geometry) = {
    // A fresh envelope is filled, so inflating it never changes the geometry.
    val env = new Envelope()
    geometry.queryEnvelope(env)
    env
  }

  /**
   * Buffer and simplify a geometry
   * @param jobGeometry Input geometry
   * @param maxDerivation Controls how simple the geometry should be. See OperatorGeneralize doc for details.
   * @return JobGeometry with buffered/simplified geometry
   */
  def bufferAndSimplifyGeometry(jobGeometry: JobGeometry, maxDerivation: Double): JobGeometry = {
    // First buffer each geometry by a small amount, then simplify.
    val buffered = buffer(readJsonGeometry(jobGeometry.geometry), 1.0)
    // Buffering turns points and lines into an area before generalizing, so the result is a
    // polygon.
    val newGeom = generalize(buffered, maxDerivation)
    jobGeometry.copy(geometry = Json.parse(writeJsonGeometry(newGeom)))
  }

  /**
   * Simplify a geometry
   * @param jobGeometry Input geometry
   * @return JobGeometry with simplified geometry
   */
  def simplifyGeometry(jobGeometry: JobGeometry): JobGeometry = {
    // Generalize geometries
    val newGeom = generalize(readJsonGeometry(jobGeometry.geometry), 10.0)
    jobGeometry.copy(geometry = Json.parse(writeJsonGeometry(newGeom)))
  }

  /**
   * Convert a job geometry into a polygon by potentially buffering the geometry if it is a polyline
   * or multipoint. The result is also simplified in order to reduce the number of vertices.
   * @param jobGeometry Input geometry
   * @param geometryType Geometry type of the input geometry
   * @return JobGeometry containing polygon
   */
  def convertJobGeometryToPolygon(jobGeometry: JobGeometry, geometryType: GeometryType): JobGeometry = geometryType match {
    // Multipoint is generalized with a tighter deviation (0.5) than Polyline (10.0).
    case GeometryType.Multipoint =>
      bufferAndSimplifyGeometry(jobGeometry, 0.5)
    case GeometryType.Polyline =>
      bufferAndSimplifyGeometry(jobGeometry, 10.0)
    // Polygons and any other type are only generalized, never buffered.
    case _ =>
      simplifyGeometry(jobGeometry)
  }

  /**
   * Project a MapGeometry into a different spatial reference
   * @param mapGeometry Geometry to project
   * @param outputSR Desired spatial reference
   * @return Projected map geometry
   */
  def projectMapGeometry(mapGeometry: MapGeometry, outputSR: SpatialReference): MapGeometry = {
    // The source is always the geometry's own spatial reference, and the result is tagged with
    // outputSR.
    val transformation = ProjectionTransformation(mapGeometry.getSpatialReference, outputSR)
    val projectedGeometry = operatorProject.execute(mapGeometry.getGeometry, transformation, null)
    new MapGeometry(projectedGeometry, outputSR)
  }

  /**
   * Convert GeoJSON feature containing a geometry into a MapGeometry object.
   * @param feature GeoJSON feature as JsValue
   * @return a MapGeometry representing the input GeoJSON feature
   * @throws InvalidGeoJsonException if there is an error parsing the GeoJSON feature geometry
   */
  def getMapGeometryFromGeoJSONFeature(feature: JsValue): MapGeometry = {
    // Only a missing key throws here. A JSON null geometry gets past this check and fails on the
    // type lookup below.
    val geometryJson = (feature \ "geometry").toOption.map(_.toString()).getOrElse {
      logger.debug(s"Unable to parse geometry from GeoJSON $feature")
      throw new InvalidGeoJsonException("Unexpected GeoJSON - feature is missing geometry")
    }

    // A missing or non-string type becomes "" and is rejected, as are GeometryCollection and any
    // unlisted type.
    val geometryType = ((feature \ "geometry") \ "type").asOpt[String].getOrElse("") match {
      case "Point" =>
        Geometry.Type.Point
      case "MultiPoint" =>
        Geometry.Type.MultiPoint
      case "LineString" | "MultiLineString" =>
        Geometry.Type.Polyline
      case "Polygon" | "MultiPolygon" =>
        Geometry.Type.Polygon
      case _ =>
        throw new InvalidGeoJsonException("Unexpected GeoJSON - feature geometry does not have a valid type")
    }
    logger.trace(s"Parsing GeoJSON $geometryJson with type $geometryType")
    // 0 passes no import flags. The type read from the "type" field tells the importer which
    // geometry to build.
    operatorImportFromGeoJson.execute(0, geometryType, geometryJson, null)
  }

}
