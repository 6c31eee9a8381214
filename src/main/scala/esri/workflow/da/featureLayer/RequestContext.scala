package esri.workflow.da.featureLayer

/**
  * Context for a service request.
  *
  * @param token The AGOL token
  * @param itemId The item id to use for the request
  */
case class RequestContext(token: String, itemId: String)
