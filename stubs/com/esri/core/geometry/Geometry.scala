// Stand-in for the geometry types of com.esri.core.geometry (SpatialReference, Geometry and its
// Type, Point, MultiPoint, Polyline, Polygon, Envelope, MapGeometry): plain planar shapes made of
// x/y vertices. Polygons follow the Esri convention: outer rings clockwise, holes counterclockwise.
package com.esri.core.geometry

/** A spatial reference by well-known id, or by well-known text (whose id is then 0). */
final class SpatialReference private (wkid: Int, wkt: String) {
  def getID: Int = wkid

  def getText: String = wkt

  override def equals(other: Any): Boolean = other match {
    case sr: SpatialReference => sr.getID == wkid && sr.getText == wkt
    case _ => false
  }

  override def hashCode: Int = (wkid, wkt).hashCode

  override def toString: String = if (wkt != null) wkt else s"wkid $wkid"
}

object SpatialReference {
  def create(wkid: Int): SpatialReference = new SpatialReference(wkid, null)

  def create(wkt: String): SpatialReference = {
    if (wkt == null || wkt.trim.isEmpty) throw new IllegalArgumentException("Empty well-known text")
    new SpatialReference(0, wkt)
  }
}

abstract class Geometry {
  def getType: Geometry.Type

  /** Vertices of every part, as (x, y) pairs. */
  private[geometry] def vertices: Seq[(Double, Double)]

  /** Fills env with this geometry's extent (left empty for an empty geometry). */
  def queryEnvelope(env: Envelope): Unit = {
    val vs = vertices
    if (vs.isEmpty) env.setEmpty()
    else env.setCoords(vs.map(_._1).min, vs.map(_._2).min, vs.map(_._1).max, vs.map(_._2).max)
  }

  override def toString: String = EsriJson.write(this, null)
}

object Geometry {
  sealed abstract class Type(val name: String) {
    override def toString: String = name
  }

  object Type {
    case object Unknown extends Type("Unknown")
    case object Point extends Type("Point")
    case object MultiPoint extends Type("MultiPoint")
    case object Polyline extends Type("Polyline")
    case object Polygon extends Type("Polygon")
    case object Envelope extends Type("Envelope")
  }
}

class Point(val x: Double, val y: Double) extends Geometry {
  def getX: Double = x
  def getY: Double = y
  def getType: Geometry.Type = Geometry.Type.Point
  private[geometry] def vertices = Seq((x, y))
}

class MultiPoint(val points: Seq[(Double, Double)]) extends Geometry {
  def getType: Geometry.Type = Geometry.Type.MultiPoint
  private[geometry] def vertices = points
}

class Polyline(val paths: Seq[Seq[(Double, Double)]]) extends Geometry {
  def getType: Geometry.Type = Geometry.Type.Polyline
  private[geometry] def vertices = paths.flatten
}

class Polygon(val rings: Seq[Seq[(Double, Double)]]) extends Geometry {
  def getType: Geometry.Type = Geometry.Type.Polygon
  private[geometry] def vertices = rings.flatten
}

object Polygon {
  /** Twice the signed area: negative for a clockwise ring. */
  private[geometry] def signedArea2(ring: Seq[(Double, Double)]): Double =
    if (ring.size < 3) 0.0
    else (ring :+ ring.head).sliding(2).map { case Seq((x1, y1), (x2, y2)) => x1 * y2 - x2 * y1 }.sum

  private[geometry] def oriented(ring: Seq[(Double, Double)], clockwise: Boolean): Seq[(Double, Double)] =
    if ((signedArea2(ring) < 0) == clockwise) ring else ring.reverse
}

class Envelope(private var xmin: Double, private var ymin: Double, private var xmax: Double, private var ymax: Double)
  extends Geometry {

  def this() = this(Double.NaN, Double.NaN, Double.NaN, Double.NaN)

  def getType: Geometry.Type = Geometry.Type.Envelope

  def isEmpty: Boolean = xmin.isNaN

  def setEmpty(): Unit = setCoords(Double.NaN, Double.NaN, Double.NaN, Double.NaN)

  def setCoords(x1: Double, y1: Double, x2: Double, y2: Double): Unit = {
    xmin = x1; ymin = y1; xmax = x2; ymax = y2
  }

  def getXMin: Double = xmin
  def getYMin: Double = ymin
  def getXMax: Double = xmax
  def getYMax: Double = ymax

  /** Grows the envelope by dx on the left and on the right, and by dy at the bottom and at the top. */
  def inflate(dx: Double, dy: Double): Unit =
    if (!isEmpty) setCoords(xmin - dx, ymin - dy, xmax + dx, ymax + dy)

  private[geometry] def vertices = if (isEmpty) Seq() else Seq((xmin, ymin), (xmax, ymax))

  private[geometry] def toPolygon: Polygon =
    new Polygon(Seq(Seq((xmin, ymin), (xmin, ymax), (xmax, ymax), (xmax, ymin), (xmin, ymin))))
}

/** A geometry with its spatial reference (which may be null). */
class MapGeometry(private val geometry: Geometry, private var spatialReference: SpatialReference) {
  def getGeometry: Geometry = geometry
  def getSpatialReference: SpatialReference = spatialReference
  def setSpatialReference(sr: SpatialReference): Unit = spatialReference = sr

  override def toString: String = EsriJson.write(geometry, spatialReference)
}

/** A projection from one spatial reference to another (performed by OperatorProject). */
class ProjectionTransformation(val source: SpatialReference, val target: SpatialReference)

object ProjectionTransformation {
  def apply(source: SpatialReference, target: SpatialReference): ProjectionTransformation =
    new ProjectionTransformation(source, target)
}

/** Progress reporting for long operations; callers pass null. */
trait ProgressTracker
