/*
 * Shared data-access logic for classes that query the workflow item's feature layers through the
 * injected factory. The trait builds where-clause strings whose quoted values are escaped by
 * `escapeQuotes`. It fetches diagrams by id and optional version, newest first, and validates them
 * into a typed `Diagram`. It also assembles a job template with its extended property tables from
 * the template table, the template-to-table xref table and `extPropertyHelpers`. Implementers
 * supply the factory, the helpers, the cache and the execution context.
 */
package esri.workflow.da

import java.util.concurrent.TimeUnit

import play.api.Logger
import play.api.cache.AsyncCacheApi
import play.api.libs.json.{JsValue, Reads}

import scala.concurrent.duration.{Duration, FiniteDuration}
import scala.concurrent.{ExecutionContext, Future}
import esri.workflow.WorkflowConstants
import esri.workflow.WorkflowConstants.Fields._
import esri.workflow.WorkflowConstants.FeatureLayerProperties.Attributes
import esri.workflow.WorkflowConstants.Tables._
import esri.workflow.WorkflowConstants.Views._
import esri.workflow.da.featureLayer.{FeatureLayer, FeatureLayerFactory, LayerType, QueryOptions, RequestContext}
import esri.workflow.exceptions.{InvalidDiagramException, MissingConfigItemException, WorkflowDataStoreException}
import esri.workflow.models.da.diagram.Diagram
import esri.workflow.models.da.{DataStoreJobTemplate, JobTemplatesToExtPropsXref}
import esri.workflow.utils.ExtPropertiesUtils
import esri.workflow.utils.JsonHelpers._
import esri.workflow.WorkflowConstants.Fields

import scala.reflect.runtime.universe._

trait DBChild {
  val timeout: FiniteDuration = Duration.create(30, TimeUnit.SECONDS)
  private val logger:Logger = Logger(this.getClass)
  /**
   * Matches rows whose parent job reference is null or an empty string; it is already
   * parenthesized, so it can be ANDed onto another clause as it is.
   */
  protected val parentRefIdAdditionalWhere: String = s"($parentJobRefId IS NULL OR $parentJobRefId = '')"
  protected val client:FeatureLayerFactory
  protected val helpers:DBHelpers
  protected val extPropertyHelpers:ExtPropertyHelpers
  protected val extPropertiesUtils: ExtPropertiesUtils
  implicit val ec: ExecutionContext
  protected val cache: AsyncCacheApi

  // doubles single quotes so a value cannot end its quoted literal in a where clause
  protected def escapeQuotes(value: String): String = if (value == null) value else value.replace("'", "''")

  /**
   * The name map for the workflow schema layer is rebuilt first, and only then is the cached entry
   * under "<itemId>_searchFields" removed. The result is true only when both steps succeed; a
   * failure in either fails the future.
   */
  def clearCachedData(ctx: RequestContext): Future[Boolean] = for {
    _ <- client.rebuildNameMap(ctx, LayerType.WorkflowSchema)
    _ <- cache.remove(s"${ctx.itemId}_searchFields")
  } yield true

  /**
   * With no values this returns "", which `and` drops. With one value it returns an equality, e.g.
   * status = 'a', and with several an IN list, e.g. status in ('a','b').
   */
  def getWhere(field:String, fieldValues: Seq[String]): String = {
    if (fieldValues.isEmpty) ""
    else if (fieldValues.length == 1) s"""$field = '${escapeQuotes(fieldValues(0))}'"""
    else s"""$field in (${fieldValues.map(x => s"'${escapeQuotes(x)}'").mkString(",")})"""
  }

  /** The layer of the workflow item's schema that has this name */
  protected def layer(name: String)(implicit ctx: RequestContext): FeatureLayer = client.getFeatureLayer(ctx, name)

  /** The clauses that are not empty, each in parentheses, joined with AND */
  protected def and(clauses: String*): String = clauses.filter(_.nonEmpty).map(c => s"($c)").mkString(" AND ")

  /**
   * An IN list is built even for a single id, and `additionalWhere` is appended after AND without
   * extra parentheses.
   */
  protected def makeJobIdWhere(jobIds:Seq[String], additionalWhere: Option[String]): String = {
    val base = s"$jobId in (${jobIds.map(jobId => s"'${escapeQuotes(jobId)}'").mkString(",")})"
    additionalWhere.map(w => s"$base AND $w").getOrElse(base)
  }

  /**
   * An empty include list falls back to all fields. Ordering by version descending means that,
   * when `all` is false, the single returned record is the highest version.
   */
  protected def getDiagramQueryOptions(includeFields: Seq[String] = Seq("*"), all: Boolean = false): QueryOptions = {
    val correctedIncludeFields = if (includeFields.isEmpty) Seq("*") else includeFields
    QueryOptions(correctedIncludeFields, Seq(s"$diagramVersion DESC"), if (!all) Some(1) else None)
  }

  /**
   * The id and version pair must match exactly one row. Zero matches or more than one fail the
   * future with `InvalidDiagramException`. An empty field list here becomes "*" in
   * `getDiagramQueryOptions`.
   */
  protected def getDiagramInt[T <: Diagram](diagramId: String, diagramVersion: Int, ctx: RequestContext)(implicit reads: Reads[T], typeTag: TypeTag[T]): Future[T] = getDiagramMatch(diagramId,
    Some(diagramVersion), Seq.empty, ctx).map { response =>
    if (response.isEmpty) throw new InvalidDiagramException(s"Diagram $diagramId with version $diagramVersion was not found")
    else if (response.size > 1) throw new InvalidDiagramException(s"Did not find the expected number of diagrams, expected 1 but found ${response.size}")
    getValidatedDiagram(diagramId, response.head)
  }

  protected def getDiagramMatch(diagramId:String, diagramVersion: Option[Int], includeFields: Seq[String] = Seq("*"),
                                ctx: RequestContext, all: Boolean = false): Future[Seq[JsValue]] = {
    val where = diagramVersion match {
      // The version is an Int, so it is written unquoted; only the id needs escaping.
      case Some(x) => s"${Fields.diagramId} = '${escapeQuotes(diagramId)}' AND ${Fields.diagramVersion} = $x"
      case None => s"${Fields.diagramId} = '${escapeQuotes(diagramId)}'"
    }
    val queryOptions = getDiagramQueryOptions(includeFields, all)
    for {
      results <- client.getFeatureLayer(ctx, diagrams).queryFeaturesRaw(where, queryOptions)
      // Keeps only each feature's attributes object; one feature without it fails the whole
      // result.
      t = results.map(x => (x \ Attributes).getOrElse(throw new WorkflowDataStoreException("Feature layer did not return expected data")))
    } yield {
      logger.trace(s"Diagrams = ${t.toList}")
      t
    }
  }

  protected def getValidatedDiagram[T <: Diagram](diagramId: String, diagramJson: JsValue)(implicit reads: Reads[T], tag: TypeTag[T]): T = diagramJson.validate[T].handleJsError
  def getJobTemplate(jobTemplateId:String, ctx: RequestContext)(implicit d: DummyImplicit): Future[DataStoreJobTemplate] = {
    val tableName = jobTemplates
    logger.debug(s"Retrieving job template $jobTemplateId from $tableName")
    val layer = client.getFeatureLayer(ctx, tableName)
    val xrefLayer = client.getFeatureLayer(ctx, jobTemplatesToExtPropertyTableDefXref)

    val whereClause = s"${Fields.jobTemplateId} = '${escapeQuotes(jobTemplateId)}'"
    for {
      results <- layer.queryFeatures[DataStoreJobTemplate](whereClause)
      // An unknown template id fails the future with `MissingConfigItemException`.
      jobTemplate = results.headOption.getOrElse(throw MissingConfigItemException(s"Job template $jobTemplateId was not found"))
      allWhereClause = WorkflowConstants.getAllWhereClause
      // The whole xref table is read and filtered in memory, because rows of other templates are
      // needed below to mark shared tables.
      allXrefResults <- xrefLayer.queryFeatures[JobTemplatesToExtPropsXref](allWhereClause, QueryOptions(resultRecordCount=Some(-1)))
      jobTemplateXrefResults = allXrefResults.filter(_.jobTemplateId == jobTemplateId)
      // If a table id appears twice for this template, `toMap` keeps the later row's order.
      tableOrders = jobTemplateXrefResults.map(x => x.tableId -> x.tableOrder).toMap
      // With no linked tables, the extended property lookup is skipped and empty results are used.
      tableIds = tableOrders.keySet
      (extTableItems, extPropItems) <- if (tableIds.isEmpty) Future.successful((Seq.empty, Seq.empty)) else extPropertyHelpers.getExtPropsByTableIds(tableIds, ctx)
    } yield {
      // A template with no linked tables is returned without `extendedPropertyTableDefinitions`
      // being set.
      if (tableIds.isEmpty) jobTemplate
      else {
        val tableIdsUsedByOtherTemplates = allXrefResults.filter(_.jobTemplateId != jobTemplateId).map(_.tableId).toSet
        // Drops one-to-many properties, sorts the rest by `propertyOrder` and groups them by
        // table; each group keeps the sorted order.
        val itemsGrouped = extPropItems.filterNot(prop => Fields.oneToManyProperties.contains(prop.propertyName)).sortWith { case (a,b) => a.propertyOrder < b.propertyOrder }.groupBy(_.tableId)
        // Example: if templates A and B both link table T, loading A gives T `isAssociated =
        // Some(true)`; a table linked only to A gets None.
        val extPropTables = extTableItems.map { x =>
          val shared = tableIdsUsedByOtherTemplates.contains(x.tableId)
          x.copy(
            tableOrder = tableOrders.getOrElse(x.tableId, 0), // shouldn't happen, just being safe
            extendedPropertyDefinitions = itemsGrouped.getOrElse(x.tableId, Seq.empty),
            isAssociated = if (shared) Some(true) else None)
        }
        // The tables are returned in ascending `tableOrder`.
        jobTemplate.copy(extendedPropertyTableDefinitions = Some(extPropTables.sortWith { case (a,b) => a.tableOrder < b.tableOrder }))
      }
    }
  }
}
