package esri.workflow.da

import java.sql.Connection

import akka.Done
import com.google.inject.ImplementedBy
import com.typesafe.config.ConfigRenderOptions
import esri.workflow.WorkflowConstants
import esri.workflow.WorkflowConstants.{Fields, Tables, Views}
import esri.workflow.WorkflowConstants.FeatureLayerProperties.Attributes
import esri.workflow.da.featureLayer._
import esri.workflow.da.jdbc.JdbcClient
import esri.workflow.exceptions.WorkflowDataStoreException
import esri.workflow.models.da.JobGeometry
import esri.workflow.utils.FutureHelpers.seqFutures
import esri.workflow.utils.WMXStringUtils
import play.api.libs.json._
import play.api.{Configuration, Environment, Logger}

import scala.concurrent.Future

/**
 * The work inside a workflow item's services during create and upgrade: SQL views over the hosted
 * datastore, the view layers and location sub-layers in the service definitions, and bulk updates
 * of the stored rows.
 *
 * A view of views.conf is `{ name = "v_roles", sql = "...", layer = { ... } }`: sql is a SELECT (or a
 * whole CREATE VIEW statement) whose `{schemaName}_<layer>` names stand for the service's tables;
 * layer, optional, is merged into the table layer that serves the view (e.g. its geometryType), with
 * `{schemaName}_<layer>` and `{pguser}` replaced as in the search view's layer.
 */
@ImplementedBy(classOf[AdminDBImpl])
trait AdminDB extends DBChild {
  protected val env: Environment
  protected val stringUtils: WMXStringUtils
  protected val jdbcClient: JdbcClient
  protected val config: Configuration

  private lazy val adminLogger: Logger = Logger(classOf[AdminDB])

  private def schemaName(ctx: RequestContext): String = client.getSchemaName(ctx, LayerType.WorkflowSchema)

  // ---------------------------------------------------------------- hosted datastore

  private def connectionInfo(ctx: RequestContext): Future[JsObject] =
    client.getAdminFeatureLayer(ctx, None).getHostedDatastoreConnectionInfo
      .map(_.getOrElse(throw WorkflowDataStoreException("No managed hosted datastore was found")))

  /** Runs the statements in the schema of the item's service: its tables are named there without qualifier */
  private def execute(info: JsObject, ctx: RequestContext, statements: Seq[String]): Future[Done] =
    jdbcClient.withDatabase(info) { c: Connection =>
      Future {
        c.setSchema(schemaName(ctx).toLowerCase)
        statements.foreach { sql =>
          adminLogger.trace(s"Executing $sql")
          val st = c.createStatement()
          try st.execute(sql) finally st.close()
        }
        Done
      }
    }

  private def asCreateView(sql: String, viewTable: String): String =
    if (sql.trim.toUpperCase.startsWith("CREATE")) sql else s"CREATE VIEW $viewTable AS $sql"

  private def dropView(viewTable: String): String = s"DROP VIEW IF EXISTS $viewTable CASCADE"

  /** Removes the named layers from the schema service, those that it has */
  private def removeLayers(ctx: RequestContext, names: Set[String]): Future[Boolean] =
    for {
      ids <- client.getFeatureLayerIds(ctx, names, forceReload = true)
      present = ids.values.filter(_ >= 0).toSeq
      removed <- if (present.isEmpty) Future.successful(true)
                 else client.getAdminFeatureLayer(ctx, None).deleteFromDefinition(Json.obj("layers" -> present.map(id => Json.obj("id" -> id))).toString)
    } yield removed

  private case class ViewConf(name: String, sql: String, layer: JsObject)

  private def readViews(views: Configuration): Seq[ViewConf] =
    views.getOptional[Seq[Configuration]]("views").getOrElse(Seq()).map { v =>
      ViewConf(v.get[String]("name"), v.get[String]("sql"),
        v.getOptional[Configuration]("layer").map(l => Json.parse(l.underlying.root.render(ConfigRenderOptions.concise)).as[JsObject]).getOrElse(Json.obj()))
    }

  private def buildViews(ctx: RequestContext, views: Seq[ViewConf]): Future[Boolean] =
    (for {
      info <- connectionInfo(ctx)
      tableMap <- client.getAdminFeatureLayer(ctx, None).getTableMap(ctx)
      tables = views.map(v => v -> stringUtils.replaceSchemaName(s"{schemaName}_${v.name}", tableMap))
      _ <- execute(info, ctx, tables.reverse.map(t => dropView(t._2)))
      removed <- removeLayers(ctx, views.map(_.name).toSet)
      _ = if (!removed) throw WorkflowDataStoreException("Unable to remove the view layers")
      _ <- execute(info, ctx, tables.map { case (v, t) => asCreateView(stringUtils.replaceSchemaName(v.sql, tableMap), t) })
      pguser = (info \ "username").asOpt[String].getOrElse("")
      layers = tables.map { case (v, t) =>
        Json.obj(Fields.name -> v.name, Fields.`type` -> "Table", WorkflowConstants.FeatureLayerProperties.AdminLayerInfo -> Json.obj("tableName" -> t))
          .deepMerge(Json.parse(stringUtils.replaceSchemaName(Json.stringify(v.layer), tableMap).replace("{pguser}", pguser)).as[JsObject])
      }
      added <- if (layers.isEmpty) Future.successful(true)
               else client.getAdminFeatureLayer(ctx, None).addToDefinition(Json.obj(Fields.tables -> layers).toString)
      _ <- clearCachedData(ctx)
    } yield added).recover { case e =>
      adminLogger.warn(s"Unable to create views ${views.map(_.name).mkString(", ")}: ${e.getMessage}")
      false
    }

  // ---------------------------------------------------------------- views

  /** Creates every view of views.conf, replacing those that exist */
  def createViews(ctx: RequestContext, views: Configuration): Future[Boolean] = buildViews(ctx, readViews(views))

  /** Creates again the named views of views.conf */
  def recreateViews(ctx: RequestContext, views: Configuration, names: Set[String]): Future[Boolean] =
    buildViews(ctx, readViews(views).filter(v => names.contains(v.name)))

  /** Drops the views of views.conf and the search view, with their layers */
  def dropAllViews(ctx: RequestContext, views: Configuration): Future[Done] = {
    val names = (readViews(views).map(_.name) :+ Views.jobSearchExt).distinct
    for {
      info <- connectionInfo(ctx)
      tableMap <- client.getAdminFeatureLayer(ctx, None).getTableMap(ctx)
      _ <- execute(info, ctx, names.reverse.map(n => dropView(stringUtils.replaceSchemaName(s"{schemaName}_$n", tableMap))))
      removed <- removeLayers(ctx, names.toSet)
      _ = if (!removed) throw WorkflowDataStoreException("Unable to remove the view layers")
      _ <- clearCachedData(ctx)
    } yield Done
  }

  /** Builds the job search view again, with the columns of every extended-property table */
  def rebuildSearchExtView(ctx: RequestContext): Future[Done] =
    for {
      info <- connectionInfo(ctx)
      (tables, props) <- extPropertyHelpers.getExtPropsByTableIds(Set(), ctx)
      defs = tables.map(t => t.copy(extendedPropertyDefinitions = props.filter(_.tableId == t.tableId)))
      tableMap <- client.getAdminFeatureLayer(ctx, None).getTableMap(ctx)
      viewTable = stringUtils.replaceSchemaName(s"{schemaName}_${Views.jobSearchExt}", tableMap)
      view = extPropertiesUtils.getSearchViewDefinitions(defs, tableMap, (info \ "username").asOpt[String].getOrElse(""))
      _ <- execute(info, ctx, Seq(dropView(viewTable)))
      removed <- removeLayers(ctx, Set(Views.jobSearchExt))
      _ = if (!removed) throw WorkflowDataStoreException("Unable to remove the search view layer")
      _ <- execute(info, ctx, Seq(asCreateView(view.sqlDefinition, viewTable)))
      added <- client.getAdminFeatureLayer(ctx, None).addToDefinition(view.layerDefinition.toString)
      _ = if (!added) throw WorkflowDataStoreException("Unable to add the search view layer")
      _ <- clearCachedData(ctx)
    } yield Done

  def hasSearchExt(ctx: RequestContext): Future[Boolean] =
    client.getFeatureLayerIds(ctx, Set(Views.jobSearchExt), forceReload = true).map(_.getOrElse(Views.jobSearchExt, -1) >= 0)

  // ---------------------------------------------------------------- locations view

  /** Adds to the locations view one sub-layer for each schema view of the map (sub-layer name -> view) */
  def addLayersToView(ctx: RequestContext, layerNameMap: Map[String, String]): Future[Boolean] =
    for {
      ids <- client.getFeatureLayerIds(ctx, layerNameMap.values.toSet, forceReload = true)
      added <- if (ids.values.exists(_ < 0)) Future.successful(false)
               else client.getAdminFeatureLayer(ctx, LayerType.WorkflowLocationsView).addToDefinition(Json.obj("layers" -> layerNameMap.toSeq.sortBy(_._1).map { case (name, view) =>
                 Json.obj(Fields.name -> name, WorkflowConstants.FeatureLayerProperties.AdminLayerInfo -> Json.obj("viewLayerDefinition" -> Json.obj(
                   "sourceServiceName" -> schemaName(ctx), "sourceLayerId" -> ids(view), "sourceLayerFields" -> "*")))
               }).toString)
      _ <- client.rebuildNameMap(ctx, LayerType.WorkflowLocationsView)
    } yield added

  def removeLayersFromLocationsView(ctx: RequestContext): Future[Boolean] =
    for {
      ids <- client.getLocationLayerIds(ctx, forceReload = true)
      removed <- if (ids.isEmpty) Future.successful(true)
                 else client.getAdminFeatureLayer(ctx, LayerType.WorkflowLocationsView).deleteFromDefinition(Json.obj("layers" -> ids.map(id => Json.obj("id" -> id))).toString)
      _ <- client.rebuildNameMap(ctx, LayerType.WorkflowLocationsView)
    } yield removed

  def enableSourceSchemaChangesAllowed(ctx: RequestContext): Future[Boolean] =
    client.getAdminFeatureLayer(ctx, LayerType.WorkflowLocationsView).updateDefinition(Json.obj("sourceSchemaChangesAllowed" -> true).toString)

  // ---------------------------------------------------------------- service and layer definitions

  def needsEditorTrackingEnabled(ctx: RequestContext): Future[Boolean] = client.isEditorTrackingEnabled(ctx).map(!_)

  def enableEditorTracking(ctx: RequestContext): Future[Boolean] =
    client.getAdminFeatureLayer(ctx, None).updateDefinition(Json.obj(WorkflowConstants.FeatureLayerProperties.EditorTrackingInfo -> Json.obj(
      "enableEditorTracking" -> true, "enableOwnershipAccessControl" -> false, "allowOthersToUpdate" -> true, "allowOthersToDelete" -> true)).toString)

  /** Adds to the schema service the layers and tables of the definitions that it does not have yet */
  def addLayers(ctx: RequestContext, tables: Seq[JsValue]): Future[Boolean] =
    for {
      ids <- client.getFeatureLayerIds(ctx, tables.flatMap(t => (t \ Fields.name).asOpt[String]).toSet, forceReload = true)
      missing = tables.filter(t => (t \ Fields.name).asOpt[String].forall(n => ids.getOrElse(n, -1) < 0))
      added <- if (missing.isEmpty) Future.successful(true)
               else client.getAdminFeatureLayer(ctx, None).addToDefinition(Json.obj(Fields.tables -> missing).toString)
      _ <- clearCachedData(ctx)
    } yield added

  /** Adds to the layer the fields and indexes it does not have yet; false when the layer is missing or refuses them */
  def addFieldsAndIndexesToLayer(ctx: RequestContext, table: String, fields: Seq[JsValue], indexes: Seq[JsValue]): Future[Boolean] =
    for {
      ids <- client.getFeatureLayerIds(ctx, Set(table), forceReload = true)
      id = ids.getOrElse(table, -1)
      added <- if (id < 0) Future.successful(false) else layer(table)(ctx).getFieldsAndIndexes.flatMap { case (have, haveIndexes) =>
        def named(names: Seq[String])(v: JsValue) = (v \ Fields.name).asOpt[String].exists(n => !names.exists(_.equalsIgnoreCase(n)))
        val newFields = fields.filter(named(have.map(_.name)))
        val newIndexes = indexes.filter(named(haveIndexes.map(_.name)))
        if (newFields.isEmpty && newIndexes.isEmpty) Future.successful(true)
        else client.getAdminFeatureLayer(ctx, Some(id)).addToDefinition(Json.obj(Fields.fields -> newFields, "indexes" -> newIndexes).toString)
      }
    } yield added

  // ---------------------------------------------------------------- data upgrades

  /** One page of the layer's job geometries, and the start of the next page (negative after the last) */
  def getJobLocations(ctx: RequestContext, layerName: String, startAt: Int): Future[(Seq[JobGeometry], Int)] =
    layer(layerName)(ctx).queryGeometriesWithStart[JobGeometry](WorkflowConstants.getAllWhereClause,
      QueryOptions(outFields = Seq(Fields.jobId), start = Some(startAt)))(JobGeometry.JobGeometryHitReader, JobGeometry.format, implicitly)
      .map { case (jobs, next) => (jobs.toList, next) }

  def addJobLocations(ctx: RequestContext, layerName: String, jobs: Seq[JobGeometry]): Future[Done] =
    if (jobs.isEmpty) Future.successful(Done)
    else layer(layerName)(ctx).addFeaturesWithGeometry(jobs)(JobGeometry.JobGeometryLocationIndexable, JobGeometry.format).map { failed =>
      if (failed.nonEmpty) throw WorkflowDataStoreException(s"Unable to add the locations of jobs ${failed.map(_.jobId).mkString(", ")}")
      Done
    }

  def setHasLocation(ctx: RequestContext, jobIds: Seq[String]): Future[Done] =
    if (jobIds.isEmpty) Future.successful(Done)
    else layer(Tables.jobs)(ctx).calculate(makeJobIdWhere(jobIds, None), Map(JobsDB.JobFields.hasLocation -> JsNumber(1))).map(_ => Done)

  /** Gives every parent job that has none a reference id */
  def populateParentRefIdsAll(implicit ctx: RequestContext): Future[Done] =
    for {
      hits <- layer(Tables.jobs).queryFeaturesRaw(s"${Fields.parentJob} IS NOT NULL",
        QueryOptions(Seq(Fields.parentJob), resultRecordCount = Some(-1), returnDistinctValues = Some(true)))
      parents = hits.flatMap(h => (h \ Attributes \ Fields.parentJob).asOpt[String]).filter(_.nonEmpty).toList.distinct
      _ <- seqFutures(parents) { parent =>
        layer(Tables.jobs).calculate(makeJobIdWhere(Seq(parent), Some(parentRefIdAdditionalWhere)), Map(Fields.parentJobRefId -> JsString(stringUtils.uniqueId())))
      }
    } yield Done

  def calculateJobTemplates(where: String, fields: Map[String, JsValue])(implicit ctx: RequestContext): Future[Long] =
    layer(Tables.jobTemplates).calculate(where, fields)
}
