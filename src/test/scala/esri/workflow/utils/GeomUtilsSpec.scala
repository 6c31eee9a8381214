/*
 * Exercises GeomUtils, built on the Esri geometry API's local operators, against geometries read
 * from Esri JSON. It checks a polyline's envelope with and without padding, and the projection of
 * a point from WGS 84 (wkid 4326) to Web Mercator (3857).
 */
package esri.workflow.utils

import com.esri.core.geometry._
import org.scalatest.funsuite.AnyFunSuite

class GeomUtilsSpec extends AnyFunSuite {

  private val geomUtils = new GeomUtils(OperatorBuffer.local(), OperatorGeneralize.local(), OperatorProject.local(),
    OperatorImportFromGeoJson.local())

  test("the bounding box covers the geometry, widened on both sides by the padding") {
    val line = geomUtils.readJsonGeometry("""{"paths": [[[0, 0], [10, 4]], [[3, -1], [5, 2]]], "spatialReference": {"wkid": 3857}}""")
    val exact = geomUtils.getBoundingBox(line, None)
    // The envelope spans both paths: x runs from 0 to 10, and y from the second path's -1 up to
    // the first path's 4.
    assert((exact.getXMin, exact.getYMin, exact.getXMax, exact.getYMax) == ((0.0, -1.0, 10.0, 4.0)))
    val padded = geomUtils.getBoundingBox(line, Some(2.0))
    // A padding of 2 is taken from each minimum and added to each maximum, so -1..4 becomes -3..6.
    assert((padded.getXMin, padded.getYMin, padded.getXMax, padded.getYMax) == ((-2.0, -3.0, 12.0, 6.0)))
    assert(line.getSpatialReference.getID == 3857)
  }

  test("a geometry is projected from WGS 84 to Web Mercator and tagged with the output reference") {
    val point = geomUtils.readJsonGeometry("""{"x": 10, "y": 0, "spatialReference": {"wkid": 4326}}""")
    val projected = geomUtils.projectMapGeometry(point, SpatialReference.create(3857))
    assert(projected.getSpatialReference == SpatialReference.create(3857))
    val env = geomUtils.getBoundingBox(projected, None)
    // Web Mercator x is the earth radius 6378137 times the longitude in radians, so 10 degrees
    // gives about 1113194.9079. Latitude 0 maps to y 0.
    assert(math.abs(env.getXMin - 1113194.9079) < 0.01)
    assert(math.abs(env.getYMin) < 1e-6)
  }
}
