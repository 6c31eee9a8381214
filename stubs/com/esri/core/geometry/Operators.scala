// Stand-in for the geometry operators of com.esri.core.geometry that the callers use:
// OperatorImportFromJson / OperatorExportToJson (Esri JSON, read and written here),
// OperatorImportFromGeoJson (GeoJSON, read here), OperatorBuffer and OperatorGeneralize (handed on
// to JTS) and OperatorProject (handed on to proj4j).
package com.esri.core.geometry

import org.locationtech.jts.{geom => jts}
import org.locationtech.jts.operation.buffer.BufferOp
import org.locationtech.proj4j.{CRSFactory, CoordinateReferenceSystem, CoordinateTransformFactory, ProjCoordinate}
import play.api.libs.json._

class OperatorImportFromJson private () {
  /** Reads Esri JSON (point, multipoint, polyline, polygon or envelope, with an optional spatialReference). */
  def execute(geometryType: Geometry.Type, json: String): MapGeometry = {
    OperatorImportFromJson.ofType(geometryType, EsriJson.read(Json.parse(json)))
  }
}

object OperatorImportFromJson {
  private lazy val instance = new OperatorImportFromJson
  def local(): OperatorImportFromJson = instance

  /** The geometry read, if it is of the type asked for (any type for Unknown) */
  private[geometry] def ofType(geometryType: Geometry.Type, mg: MapGeometry): MapGeometry = {
    if (geometryType != Geometry.Type.Unknown && mg.getGeometry.getType != geometryType)
      throw new IllegalArgumentException(s"Expected a ${geometryType} but read a ${mg.getGeometry.getType}")
    mg
  }
}

class OperatorExportToJson private () {
  def execute(spatialReference: SpatialReference, geometry: Geometry): String = EsriJson.write(geometry, spatialReference)
}

object OperatorExportToJson {
  private lazy val instance = new OperatorExportToJson
  def local(): OperatorExportToJson = instance
}

class OperatorImportFromGeoJson private () {
  /** Reads a GeoJSON geometry object as the given type; its spatial reference is WGS 84 unless a crs names another. */
  def execute(importFlags: Int, geometryType: Geometry.Type, geoJson: String, progress: ProgressTracker): MapGeometry = {
    OperatorImportFromJson.ofType(geometryType, GeoJson.read(Json.parse(geoJson)))
  }
}

object OperatorImportFromGeoJson {
  private lazy val instance = new OperatorImportFromGeoJson
  def local(): OperatorImportFromGeoJson = instance
}

class OperatorBuffer private () {
  /** The area within distance (in the spatial reference's units) of the geometry, as a polygon. */
  def execute(geometry: Geometry, spatialReference: SpatialReference, distance: Double, progress: ProgressTracker): Geometry =
    Jts.fromJts(BufferOp.bufferOp(Jts.toJts(geometry), distance))
}

object OperatorBuffer {
  private lazy val instance = new OperatorBuffer
  def local(): OperatorBuffer = instance
}

class OperatorGeneralize private () {
  /**
   * Removes the vertices of each path or ring that lie within maxDeviation of the simplified line
   * (Douglas-Peucker, with JTS's segment distance); a part's end points stay. Parts that collapse
   * are kept unless removeDegenerateParts is set.
   */
  def execute(geometry: Geometry, maxDeviation: Double, removeDegenerateParts: Boolean, progress: ProgressTracker): Geometry = {
    def simplify(part: Seq[(Double, Double)]): Seq[(Double, Double)] = {
      val pts = part.map { case (x, y) => new jts.Coordinate(x, y) }.toIndexedSeq
      val keepVertex = Array.fill(pts.size)(false)
      def dp(from: Int, to: Int): Unit = if (to > from + 1) {
        val segment = new jts.LineSegment(pts(from), pts(to))
        val (far, dist) = (from + 1 until to).map(i => (i, segment.distance(pts(i)))).maxBy(_._2)
        if (dist > maxDeviation) { keepVertex(far) = true; dp(from, far); dp(far, to) }
      }
      if (pts.nonEmpty) { keepVertex(0) = true; keepVertex(pts.size - 1) = true; dp(0, pts.size - 1) }
      part.indices.filter(keepVertex(_)).map(part)
    }
    def keep(part: Seq[(Double, Double)], minDistinct: Int): Boolean = !removeDegenerateParts || part.distinct.size >= minDistinct
    geometry match {
      case pl: Polyline => new Polyline(pl.paths.map(simplify).filter(keep(_, 2)))
      case pg: Polygon => new Polygon(pg.rings.map(simplify).filter(keep(_, 3)))
      case env: Envelope => env
      case _ => geometry
    }
  }
}

object OperatorGeneralize {
  private lazy val instance = new OperatorGeneralize
  def local(): OperatorGeneralize = instance
}

class OperatorProject private () {
  def execute(geometry: Geometry, transformation: ProjectionTransformation, progress: ProgressTracker): Geometry =
    Projection.project(geometry, transformation.source, transformation.target)
}

object OperatorProject {
  private lazy val instance = new OperatorProject
  def local(): OperatorProject = instance
}

/** Projection of vertices between spatial references given by well-known id, through proj4j's EPSG database. */
private[geometry] object Projection {
  private val crsFactory = new CRSFactory()
  private val transformFactory = new CoordinateTransformFactory()

  // Ids that name the Web Mercator projection outside the EPSG register.
  private val webMercatorAliases = Set(102100, 102113, 900913)

  private def crs(sr: SpatialReference): CoordinateReferenceSystem = {
    if (sr == null) throw new IllegalArgumentException("The geometry has no spatial reference")
    if (sr.getID <= 0) throw new UnsupportedOperationException(s"Cannot project a spatial reference given only by text: $sr")
    val code = if (webMercatorAliases.contains(sr.getID)) 3857 else sr.getID
    crsFactory.createFromName(s"EPSG:$code")
  }

  def project(geometry: Geometry, source: SpatialReference, target: SpatialReference): Geometry = {
    if (source == target) geometry
    else {
      val transform = transformFactory.createTransform(crs(source), crs(target))
      def p(xy: (Double, Double)): (Double, Double) = {
        val out = new ProjCoordinate()
        transform.transform(new ProjCoordinate(xy._1, xy._2), out)
        (out.x, out.y)
      }
      geometry match {
        case pt: Point => val (x, y) = p((pt.x, pt.y)); new Point(x, y)
        case mp: MultiPoint => new MultiPoint(mp.points.map(p))
        case pl: Polyline => new Polyline(pl.paths.map(_.map(p)))
        case pg: Polygon => new Polygon(pg.rings.map(_.map(p)))
        case env: Envelope if env.isEmpty => new Envelope()
        case env: Envelope =>
          val pg = new Polygon(env.toPolygon.rings.map(_.map(p)))
          val out = new Envelope()
          pg.queryEnvelope(out)
          out
      }
    }
  }
}

/** Conversion to and from JTS geometries, for the operators that JTS performs. */
private[geometry] object Jts {
  private val factory = new jts.GeometryFactory()

  private def coords(xys: Seq[(Double, Double)]): Array[jts.Coordinate] = xys.map { case (x, y) => new jts.Coordinate(x, y) }.toArray

  private def closed(ring: Seq[(Double, Double)]): Seq[(Double, Double)] =
    if (ring.nonEmpty && ring.head != ring.last) ring :+ ring.head else ring

  def toJts(geometry: Geometry): jts.Geometry = geometry match {
    case p: Point => factory.createPoint(new jts.Coordinate(p.x, p.y))
    case mp: MultiPoint => factory.createMultiPointFromCoords(coords(mp.points))
    case pl: Polyline => factory.createMultiLineString(pl.paths.map(path => factory.createLineString(coords(path))).toArray)
    case env: Envelope => toJts(env.toPolygon)
    case pg: Polygon =>
      // Clockwise rings are outer rings; each counterclockwise ring is a hole of the outer ring that holds it.
      val rings = pg.rings.map(r => factory.createLinearRing(coords(closed(r))))
      val (outer, holes) = rings.partition(r => Polygon.signedArea2(r.getCoordinates.map(c => (c.x, c.y))) <= 0)
      val shells = outer.map(r => (r, factory.createPolygon(r)))
      val polygons = shells.map { case (shell, shellPolygon) =>
        val own = holes.filter(h => shellPolygon.contains(factory.createPolygon(h)))
        factory.createPolygon(shell, own.toArray)
      }
      factory.createMultiPolygon(polygons.toArray)
  }

  private def xy(cs: Array[jts.Coordinate]): Seq[(Double, Double)] = cs.toSeq.map(c => (c.x, c.y))

  def fromJts(g: jts.Geometry): Geometry = g match {
    case p: jts.Point => if (p.isEmpty) new MultiPoint(Seq()) else new Point(p.getX, p.getY)
    case mp: jts.MultiPoint => new MultiPoint(xy(mp.getCoordinates))
    case l: jts.LineString => new Polyline(Seq(xy(l.getCoordinates)))
    case ml: jts.MultiLineString =>
      new Polyline((0 until ml.getNumGeometries).map(i => xy(ml.getGeometryN(i).getCoordinates)))
    case p: jts.Polygon => new Polygon(rings(p))
    case mp: jts.MultiPolygon =>
      new Polygon((0 until mp.getNumGeometries).flatMap(i => rings(mp.getGeometryN(i).asInstanceOf[jts.Polygon])))
    case other => throw new UnsupportedOperationException(s"Unsupported result geometry ${other.getGeometryType}")
  }

  private def rings(p: jts.Polygon): Seq[Seq[(Double, Double)]] =
    if (p.isEmpty) Seq()
    else Polygon.oriented(xy(p.getExteriorRing.getCoordinates), clockwise = true) +:
      (0 until p.getNumInteriorRing).map(i => Polygon.oriented(xy(p.getInteriorRingN(i).getCoordinates), clockwise = false))
}
