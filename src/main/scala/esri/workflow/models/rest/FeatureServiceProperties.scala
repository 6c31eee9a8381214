package esri.workflow.models.rest

import play.api.libs.json.Json

case class FeatureServiceProperties(itemId:String,itemType:Option[ExtendedPropertyItemType],layerId:String,portalType:Option[PortalType],
                                    portalUrl:Option[String],featureServiceUniqueId:String,secure:Option[Boolean]) {
  // Falls back to the current portal when no portal type is set
  def getPortalType() = portalType.getOrElse(PortalType.Current)
}

object FeatureServiceProperties {
  /**
   * Reads fail when itemId, layerId or featureServiceUniqueId is absent; the Option fields may be
   * omitted.
   */
  implicit val formats = Json.format[FeatureServiceProperties]
}
