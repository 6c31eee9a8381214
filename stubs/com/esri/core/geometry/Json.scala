// Stand-in for the JSON forms of com.esri.core.geometry: Esri JSON read and written, GeoJSON read
// (used by OperatorImportFromJson, OperatorExportToJson and OperatorImportFromGeoJson).
package com.esri.core.geometry

import play.api.libs.json._

private[geometry] object EsriJson {

  /**
   * Only x and y are kept, and any z or m value in a vertex array is dropped, whereas the library
   * also reads z and m when hasZ or hasM is set.
   */
  private def xy(v: JsValue): (Double, Double) = v.as[Seq[Double]] match {
    case Seq(x, y, _*) => (x, y)
    case other => throw new IllegalArgumentException(s"Not a vertex: $v")
  }

  private def parts(v: JsValue): Seq[Seq[(Double, Double)]] = v.as[Seq[JsValue]].map(_.as[Seq[JsValue]].map(xy))

  def readSpatialReference(js: JsValue): Option[SpatialReference] = (js \ "spatialReference").toOption.flatMap { sr =>
    (sr \ "wkid").asOpt[Int].orElse((sr \ "latestWkid").asOpt[Int]).map(SpatialReference.create)
      .orElse((sr \ "wkt").asOpt[String].map(SpatialReference.create))
  }

  def read(js: JsValue): MapGeometry = {
    val o = js.as[JsObject]
    val geometry: Geometry =
      // A null x or y makes as[Double] throw here, whereas the library reads such a point as an
      // empty point.
      if (o.keys.contains("x")) new Point((o \ "x").as[Double], (o \ "y").as[Double])
      else if (o.keys.contains("points")) new MultiPoint((o \ "points").as[Seq[JsValue]].map(xy))
      else if (o.keys.contains("paths")) new Polyline(parts((o \ "paths").get))
      else if (o.keys.contains("rings")) new Polygon(parts((o \ "rings").get))
      else if (o.keys.contains("xmin"))
        new Envelope((o \ "xmin").as[Double], (o \ "ymin").as[Double], (o \ "xmax").as[Double], (o \ "ymax").as[Double])
      else throw new IllegalArgumentException(s"Not an Esri JSON geometry: $js")
    new MapGeometry(geometry, readSpatialReference(o).orNull)
  }

  private def num(d: Double): JsValue = JsNumber(BigDecimal(d))

  private def vertex(p: (Double, Double)): JsValue = JsArray(Seq(num(p._1), num(p._2)))

  private def partsJs(ps: Seq[Seq[(Double, Double)]]): JsValue = JsArray(ps.map(p => JsArray(p.map(vertex))))

  def write(geometry: Geometry, sr: SpatialReference): String = {
    val body: Seq[(String, JsValue)] = geometry match {
      case p: Point => Seq("x" -> num(p.x), "y" -> num(p.y))
      case mp: MultiPoint => Seq("points" -> JsArray(mp.points.map(vertex)))
      case pl: Polyline => Seq("paths" -> partsJs(pl.paths))
      case pg: Polygon => Seq("rings" -> partsJs(pg.rings))
      case env: Envelope if env.isEmpty => Seq("xmin" -> JsNull, "ymin" -> JsNull, "xmax" -> JsNull, "ymax" -> JsNull)
      case env: Envelope => Seq("xmin" -> num(env.getXMin), "ymin" -> num(env.getYMin), "xmax" -> num(env.getXMax), "ymax" -> num(env.getYMax))
    }
    val srJs: Seq[(String, JsValue)] = Option(sr).map { s =>
      "spatialReference" -> (if (s.getID > 0) Json.obj("wkid" -> s.getID) else Json.obj("wkt" -> s.getText))
    }.toSeq
    Json.stringify(JsObject(body ++ srJs))
  }
}

private[geometry] object GeoJson {
  private val Wgs84 = 4326

  /**
   * Any third position value is dropped, whereas the library reads it as z.
   */
  private def xy(v: JsValue): (Double, Double) = v.as[Seq[Double]] match {
    case Seq(x, y, _*) => (x, y)
    case _ => throw new IllegalArgumentException(s"Not a GeoJSON position: $v")
  }

  /** A GeoJSON polygon's rings in the Esri order: the first ring outer (clockwise), the others holes. */
  private def polygonRings(v: JsValue): Seq[Seq[(Double, Double)]] = v.as[Seq[JsValue]].map(_.as[Seq[JsValue]].map(xy)).zipWithIndex.map {
    case (ring, 0) => Polygon.oriented(ring, clockwise = true)
    case (ring, _) => Polygon.oriented(ring, clockwise = false)
  }

  /** The spatial reference named by a crs member ("EPSG:3857", "urn:ogc:def:crs:EPSG::3857"), else WGS 84. */
  private def spatialReference(js: JsValue): SpatialReference = {
    val named = (js \ "crs" \ "properties" \ "name").asOpt[String]
      .flatMap(n => "(?i)EPSG:+(\\d+)$".r.findFirstMatchIn(n).map(_.group(1).toInt))
    SpatialReference.create(named.getOrElse(Wgs84))
  }

  def read(js: JsValue): MapGeometry = {
    val coordinates = (js \ "coordinates").get
    val geometry: Geometry = (js \ "type").as[String] match {
      case "Point" => val (x, y) = xy(coordinates); new Point(x, y)
      case "MultiPoint" => new MultiPoint(coordinates.as[Seq[JsValue]].map(xy))
      case "LineString" => new Polyline(Seq(coordinates.as[Seq[JsValue]].map(xy)))
      case "MultiLineString" => new Polyline(coordinates.as[Seq[JsValue]].map(_.as[Seq[JsValue]].map(xy)))
      case "Polygon" => new Polygon(polygonRings(coordinates))
      case "MultiPolygon" => new Polygon(coordinates.as[Seq[JsValue]].flatMap(polygonRings))
      case other => throw new IllegalArgumentException(s"Unsupported GeoJSON geometry type $other")
    }
    new MapGeometry(geometry, spatialReference(js))
  }
}
