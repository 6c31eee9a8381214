package esri.workflow.da.featureLayer

import akka.Done
import akka.stream.scaladsl.Source
import akka.util.ByteString

import scala.concurrent.Future

/**
  * Create [[AdminFeatureLayer]] and [[FeatureLayer]] objects.
  */
trait FeatureLayerFactory {

  /**
    * Check the status of the feature service
    *
    * @return Whether the service is available
    */
  def checkStatus(): Future[Boolean]

  /**
    * Get a feature layer.
    *
    * @param ctx              Request context
    * @param featureLayerName The name of the feature layer
    * @return A [[FeatureLayer]] object
    */
  def getFeatureLayer(ctx: RequestContext, featureLayerName: String): FeatureLayer

  /**
    * Get a feature layer for the given workflow.
    *
    * @param ctx              Request context
    * @param layerType        The type of feature layer
    * @param featureLayerName The name of the feature layer
    * @return A [[FeatureLayer]] object
    */
  def getFeatureLayer(ctx: RequestContext, layerType: LayerType, featureLayerName: String): FeatureLayer

  /**
    * Get the [[AdminFeatureLayer]]
    *
    * @param ctx             Request context
    * @param featureLayerId  The id of the layer to use, if any
    * @return The [[AdminFeatureLayer]]
    */
  def getAdminFeatureLayer(ctx: RequestContext, featureLayerId: Option[Int] = None, layerType: LayerType = LayerType.WorkflowSchema): AdminFeatureLayer

  /**
   * Passing None leaves the layer id off, so the admin URL addresses the whole FeatureServer
   * rather than one layer.
   */
  def getAdminFeatureLayer(ctx: RequestContext, layerType: LayerType): AdminFeatureLayer = getAdminFeatureLayer(ctx, None, layerType)

  /**
    * Get the mapping of layer names to layer ids.
    *
    * @param ctx Request context
    * @param featureLayerNames The layer names to get IDs for
    * @param forceReload Whether to force a cache reload
    * @return A [[Map]] of layer names to ids.
    */
  def getFeatureLayerIds(ctx: RequestContext, featureLayerNames: Set[String], forceReload: Boolean = false): Future[Map[String, Int]]

  /**
    * Get the available location layer ids.
    *
    * @param ctx             Request context
    * @return A [[Seq]] of layer ids
    */
  def getLocationLayerIds(ctx: RequestContext, forceReload: Boolean = false): Future[Seq[Int]]

  /**
    * Rebuilds the feature ID cache
    *
    * @param ctx             Request context
    */
  def rebuildNameMap(ctx: RequestContext, layerType: LayerType): Future[Done]

  /**
    * Get the name of the schema to use.
    *
    * @param ctx       Request context
    * @param layerType The type of layer
    * @return The schema name
    */
  def getSchemaName(ctx: RequestContext, layerType: LayerType): String

  /**
    * Apply a series of edits.
    *
    * @param ctx   Request context
    * @param edits The edits to apply
    * @return Whether the edits were all applied successfully
    */
  def applyEdits(ctx: RequestContext, edits: Seq[ApplyEditLayer]): Future[Boolean]

  /**
    * Upload a file to the feature service.
    *
    * @param ctx The request context
    * @param fileContent The file content
    * @param filename The file name
    * @param contentType The file content-type
    * @param fileSize The size of the file
    * @return The ID of the uploaded file
    */
  def upload(ctx: RequestContext, fileContent: Source[ByteString, _], filename: String, contentType: Option[String], fileSize: Long): Future[String]

  /**
    * Get the base URL of the hosting server
    */
  def getBaseUrl(): Future[String]

  /**
   * Whether the schema feature service reports editor tracking as enabled.
   */
  def isEditorTrackingEnabled(ctx: RequestContext): Future[Boolean]

}
