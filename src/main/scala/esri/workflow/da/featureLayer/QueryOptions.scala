/*
 * Holds the options for a feature layer query and turns them into a request parameter map, where
 * each name has a single value. Options left as None, and an empty orderByFields, are omitted from
 * the map.
 */
package esri.workflow.da.featureLayer

case class QueryOptions(outFields: Seq[String] = Seq("*"),
                        orderByFields: Seq[String] = Seq(),
                        resultRecordCount: Option[Int] = None,
                        start: Option[Int] = None,
                        returnDistinctValues: Option[Boolean] = None,
                        extent: Option[String] = None) {

  def asParamMap = {
    // outFields is always sent, joined with commas, so the default gives "*" and an empty Seq
    // gives an empty string.
    val mm = collection.mutable.Map[String, Seq[String]]("outFields" -> Seq(outFields.mkString(",")))

    Some(orderByFields.mkString(",")).filter(_.nonEmpty).foreach(x => mm += "orderByFields" -> Seq(x))
    resultRecordCount.foreach(x => {
      // Non-positive counts fall back to 100000
      val rc = if (x > 0) x else 100000
      mm += "resultRecordCount" -> Seq(rc.toString)
    })
    start.foreach(x => mm += "resultOffset" -> Seq(x.toString))
    returnDistinctValues.foreach(x => mm += "returnDistinctValues" -> Seq(x.toString))
    // The extent string is passed through unchanged as the geometry and marked as an envelope,
    // with no check of its format.
    if (extent.isDefined) {
      mm += "geometry" -> Seq(extent.get)
      mm += "geometryType" -> Seq("esriGeometryEnvelope")
    }

    mm.toMap
  }
}
