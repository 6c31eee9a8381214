package esri.workflow.da

import com.google.inject.Inject
import esri.workflow.WorkflowConstants.Tables
import esri.workflow.da.featureLayer.{FeatureLayerFactory, QueryOptions, RequestContext}
import esri.workflow.models.da.{DataStoreExtendedPropertyDefinition, DataStoreExtendedPropertyTableDefinition, DataStoreExtendedPropertyTableDefinitionDescription}
import esri.workflow.utils.ExtPropertiesUtils

import scala.concurrent.{ExecutionContext, Future}

/**
 * Reads the stored definitions of extended-property tables and of their properties.
 */
class ExtPropertyHelpers @Inject()(client: FeatureLayerFactory, extPropertiesUtils: ExtPropertiesUtils)(implicit ec: ExecutionContext) {

  /**
   * The table definitions and the property definitions of the given tables; an empty set reads all.
   * Table rows are stored without their properties, so each table comes back with none.
   */
  def getExtPropsByTableIds(tableIds: Set[String], ctx: RequestContext): Future[(Seq[DataStoreExtendedPropertyTableDefinition], Seq[DataStoreExtendedPropertyDefinition])] = {
    val where = extPropertiesUtils.getTableIdsWhere(tableIds)
    val allRows = QueryOptions(resultRecordCount = Some(-1))
    val tablesF = client.getFeatureLayer(ctx, Tables.extPropertyTableDefinitions)
      .queryFeatures[DataStoreExtendedPropertyTableDefinitionDescription](where, allRows)
    val propsF = client.getFeatureLayer(ctx, Tables.extPropertyDefinitions)
      .queryFeatures[DataStoreExtendedPropertyDefinition](where, allRows)
    for {
      tables <- tablesF
      props <- propsF
    } yield (tables.toList.map(ExtPropertyHelpers.asTableDefinition), props.toList)
  }
}

object ExtPropertyHelpers {
  def asTableDefinition(t: DataStoreExtendedPropertyTableDefinitionDescription): DataStoreExtendedPropertyTableDefinition =
    DataStoreExtendedPropertyTableDefinition(tableId = t.tableId, tableName = t.tableName, tableAlias = t.tableAlias,
      tableOrder = t.tableOrder, relationshipType = t.relationshipType, itemId = t.itemId, itemType = t.itemType,
      layerId = t.layerId, portalType = t.portalType, externalUrl = t.externalUrl, featureServiceUniqueId = t.featureServiceUniqueId,
      secure = t.secure, searchable = t.searchable)
}
