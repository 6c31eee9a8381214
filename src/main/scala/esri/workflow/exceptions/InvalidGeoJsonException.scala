package esri.workflow.exceptions

/**
  * A service task was asking for geoJSON FeatureCollectionType results, but, the task did not return a valid
  * FeatureCollectionType document.
  *
  */
case class InvalidGeoJsonException(msg:String) extends WorkflowException(msg)
