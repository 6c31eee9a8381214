/*
 * Applies schema upgrade descriptions to a data store and then records the new schema version.
 * upgradeSchema parses each .json file directly inside the configured upgrade folder and collects
 * four things from them: new tables, per-table field and index additions, views to rebuild, and
 * data updates. It then runs the admin steps one after another in a single chain. If editor
 * tracking must be enabled, all views are dropped first and every standard view is rebuilt
 * afterwards; otherwise only the listed views are rebuilt. The version is written and the caches
 * cleared only when the whole chain succeeds; otherwise the result is false.
 */
package esri.workflow.utils

import java.nio.file.{Files, Path, Paths}
import java.util.stream.Collectors

import akka.Done
import com.typesafe.config.ConfigFactory
import esri.workflow.WorkflowConstants
import esri.workflow.WorkflowConstants._
import esri.workflow.da.{AdminDB, ConfigDB}
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.exceptions.WorkflowDataStoreException
import esri.workflow.utils.CollectionUtils.MultiElementMap
import esri.workflow.utils.FutureHelpers.{FutureHelpersImplicits, seqFutures}
import javax.inject.Inject
import play.api.cache.AsyncCacheApi
import play.api.libs.json.{JsValue, Json}
import play.api.{Configuration, Logger}

import scala.collection._
import scala.collection.JavaConverters._
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

class SchemaUpgrader @Inject()(configDB: ConfigDB,
                               adminDB: AdminDB,
                               configUtils: ConfigUtils,
                               cache: AsyncCacheApi,
                               dataUpgrader: DataUpgrader)
                              (implicit val ec: ExecutionContext) {
  private val logger = Logger(this.getClass)

  def upgradeSchema(newSchemaVersion: String, ctx: RequestContext): Future[Boolean] = {
    val path = configUtils.getConfigFolder(WorkflowConstants.UpgradeItem.schemaFolder)
    logger.trace(s"Looking for upgrade files in $path")
    // A walk depth of 1 visits only the folder and its direct children, so upgrade files placed in
    // subfolders are never read.
    val files = Files.walk(path, 1)
      .filter(_.toString.endsWith(".json"))
      .collect(Collectors.toUnmodifiableList[Path]())
      .asScala
    logger.debug(s"Found upgrade files ${files.mkString(", ")}")

    val data = files.map(p => {
      // If a file cannot be read or parsed, it becomes an empty object. It then adds nothing to
      // any step instead of aborting the whole upgrade.
      val json = Try(parseFile(p)).recover {
        case ex =>
          logger.warn(s"Unable to read file $p", ex)
          Json.obj()
      }.get
      p.toString -> json
    })

    val tablesToAdd = data.flatMap { case (_, json) =>
      (json \ "tableAdditions").getOrElse(Json.arr()).as[Seq[JsValue]]
    }
    logger.trace(s"Adding tables: $tablesToAdd")

    // The accumulator is a TreeMap ordered by CaseInsensitiveOrdered, so table keys are compared
    // through that ordering. seqFutures later visits the tables in this sorted key order.
    val changesByTable = data.foldLeft(immutable.TreeMap[String, (Traversable[JsValue], Traversable[JsValue])]()(CaseInsensitiveOrdered): immutable.Map[String, (Traversable[JsValue], Traversable[JsValue])]) { (changeMap, d) =>
      changeMap.merge(readTableUpgradeInfo(d._2, d._1))
    }
    logger.trace(s"Upgrading tables: ${changesByTable.keys.mkString(", ")}")

    val viewsToRebuild = data.flatMap { case (_, json) =>
      (json \ "viewsToRebuild").getOrElse(Json.arr()).as[Seq[String]]
    }

    val config = Configuration(ConfigFactory.parseResources(Paths.get(CreateItem.schemaFolder, "views.conf").toString))

    val tableDataUpdates = data.flatMap { case (_, json) =>
      (json \ "tableDataUpdates").asOpt[JsValue]
    }
    logger.trace(s"Updating table data: $tableDataUpdates")

    // This flag is set inside the chain just before dropAllViews runs. Because of that, the
    // failure branch also restores the roles view when the drop itself fails partway.
    var droppedViews = false

    logger.debug("Checking whether editor tracking needs to be enabled")
    val upgradeResult = for {
      needsEditorTracking <- adminDB.needsEditorTrackingEnabled(ctx)
      // Whether the search extension exists is read before any views are dropped. It decides later
      // whether Views.jobSearchExt may be rebuilt.
      recreateSearchExt <- adminDB.hasSearchExt(ctx)

      _ <- if (needsEditorTracking) {
        logger.debug("Dropping all views in preparation for upgrade")
        droppedViews = true
        dropAllViews(config, ctx)
      }
      else Future.successful(Done)

      _ <- if (tablesToAdd.nonEmpty) adminDB.addLayers(ctx, tablesToAdd)
      else Future.successful(Done)

      // With no table changes, Seq(true) is used so that the partial-success check below passes.
      successes <- if (changesByTable.nonEmpty) {
        seqFutures(changesByTable) { case (t, (fields, indexes)) =>
          adminDB.addFieldsAndIndexesToLayer(ctx, t, fields.toSeq, indexes.toSeq)
        }
      }
      else Future.successful(Seq(true))

      // A single false from any table throws inside the chain. This skips every later step,
      // including the version update, and hands control to the Failure branch.
      _ = if (successes.contains(false))
        throw WorkflowDataStoreException("Partial success when upgrading schema. Version number will not be increased")

      _ <- if (needsEditorTracking) adminDB.enableEditorTracking(ctx)
      else Future.successful(Done)

      _ <- dataUpgrader.upgradeData(tableDataUpdates)(ctx)

      _ <- if (needsEditorTracking) {
        logger.trace("Recreating all views after upgrade")
        val recreateSearchExtViews = if (recreateSearchExt) Seq(Views.jobSearchExt) else Seq()
        recreateViews(recreateSearchExtViews, rebuildAllStandardViews = true, config = config, ctx = ctx)
      }
      else {
        // When the store has no search extension, Views.jobSearchExt is removed from the rebuild
        // list even if an upgrade file asks for it.
        val updatedViewsToRebuild = if (recreateSearchExt) viewsToRebuild else viewsToRebuild.filterNot(_ == Views.jobSearchExt)
        recreateViews(updatedViewsToRebuild, rebuildAllStandardViews = false, config = config, ctx = ctx)
      }

      _ <- adminDB.enableSourceSchemaChangesAllowed(ctx)
    } yield Done

    // Process the result
    upgradeResult.transformWith {
      case Success(_) =>
        logger.debug("Upgrading schema version")
        for {
          _ <- configDB.updateSchemaVersion(newSchemaVersion, ctx)
          // The cached schema version for this item is removed so that later reads fetch the value
          // just written.
          _ <- cache.remove(SystemSettings.getSchemaVersionCacheKey(ctx.itemId))
          _ <- configDB.clearCachedData(ctx)
        } yield true

      case Failure(e) =>
        for {
          // Recreate the roles view if the views were dropped
          _ <- if (droppedViews) {
            logger.debug("Recreating roles view after failure")
            recreateViews(Seq(Views.roles), rebuildAllStandardViews = false, config = config, ctx = ctx)
          } else Future.successful(true)
        } yield {
          logger.warn(s"Upgrade schema failed: ${e.getMessage}")
          logger.debug("Failed to upgrade schema", e)
          false
        }
    }
  }

  /**
   * Location sub-layers must be detached from the feature layer view before the views beneath them
   * are dropped. A false result stops the drop with an exception.
   */
  private def dropAllViews(config: Configuration, ctx: RequestContext): Future[Done] = {
    for {
      removedLocationViewLayers <- adminDB.removeLayersFromLocationsView(ctx)
      _ = if (!removedLocationViewLayers)
        throw WorkflowDataStoreException("Unable to remove location sub-layers from feature layer view")
      _ <- adminDB.dropAllViews(ctx, config)
    } yield Done
  }

  /**
   * Example: with Seq("v_jobpoi", Views.jobSearchExt) and rebuildAllStandardViews false, the
   * location sub-layers are removed. Then recreateViews gets only "v_jobpoi", the search extension
   * view is rebuilt separately, and the location layers are added back.
   */
  private def recreateViews(viewsToRebuild: Seq[String], rebuildAllStandardViews: Boolean,
                            config: Configuration, ctx: RequestContext): Future[Done] = {
    logger.debug(s"Rebuilding views: ${if (rebuildAllStandardViews) "All" else viewsToRebuild.mkString(", ")}")

    // Quit early if there is nothing to do
    if (!rebuildAllStandardViews && viewsToRebuild.isEmpty)
      Future.successful(Done)
    else {
      val locationViews = Seq("v_jobpoi", "v_jobloi", "v_jobaoi")
      val updateLocationLayers = locationViews.intersect(viewsToRebuild).nonEmpty

      // Update the location view to not include layers before we recreate the standard views
      for {
        removedLayers <- if (updateLocationLayers) adminDB.removeLayersFromLocationsView(ctx) else Future.successful(true)
        _ = if (!removedLayers)
          throw WorkflowDataStoreException("Unable to remove location sub-layers from feature layer view")
        viewSet = viewsToRebuild.toSet
        regularViews = viewSet - Views.jobSearchExt

        // When rebuilding everything, createViews works from the config alone and ignores the
        // list. If the list holds only Views.jobSearchExt, recreateViews is still called, with an
        // empty set.
        regularViewsCreated <- if (rebuildAllStandardViews) adminDB.createViews(ctx, config)
        else if (viewsToRebuild.nonEmpty) adminDB.recreateViews(ctx, config, regularViews)
        else Future.successful(true)

        // The Try turns an exception thrown while starting the rebuild into a failed future. Any
        // failure is then reduced to false instead of failing the chain here.
        extViewCreated <- if (viewSet.contains(Views.jobSearchExt)) Try(adminDB.rebuildSearchExtView(ctx)).tryToFuture.map(_ => true).recover { case _ => false }
        else Future.successful(true)
        viewsRecreated = regularViewsCreated && extViewCreated

        viewLayersAdded <- if (rebuildAllStandardViews || updateLocationLayers) {
          logger.debug("Rebuilding location layer")
          adminDB.addLayersToView(ctx, Layers.layerNameMap)
        }
        else Future.successful(true)
      } yield {
        // Both checks run only after the location layers step has been attempted. So sub-layers
        // are re-added even when a view could not be recreated.
        if (!viewsRecreated)
          throw WorkflowDataStoreException(s"Unable to recreate views: ${viewsToRebuild.mkString(", ")}")
        if (!viewLayersAdded)
          throw WorkflowDataStoreException("Unable to add location sub-layers to feature layer view")
        Done
      }
    }
  }

  /**
   * The stream is closed in finally whether parsing succeeds or not. Read and parse errors
   * propagate to the Try in upgradeSchema.
   */
  private def parseFile(file: Path): JsValue = {
    logger.trace(s"Reading upgrade config file $file")
    // Load the new updates to apply
    val is = Files.newInputStream(file)
    try {
      Json.parse(is)
    }
    finally
      if (is != null) {
        is.close()
      }
  }

  /**
   * Returns one (table name, (new fields, new indexes)) pair per usable entry of tableUpgrades. An
   * entry without a string name is logged and skipped. An entry whose newFields and newIndexes are
   * both missing or empty is dropped. For example, {"name":"jobs","newIndexes":[x]} yields "jobs"
   * -> (Seq(), Seq(x)).
   */
  def readTableUpgradeInfo(json: JsValue, srcFilename: String): Seq[(String, (Seq[JsValue], Seq[JsValue]))] = {
    (json \ "tableUpgrades").getOrElse(Json.arr()).as[Seq[JsValue]].flatMap { tableObj =>
      val maybeTableName = (tableObj \ "name").asOpt[String]
      if (maybeTableName.isEmpty) {
        logger.warn(s"Unable to read table record from $srcFilename")
        None
      }
      else {
        val newFields = (tableObj \ "newFields").asOpt[Seq[JsValue]].getOrElse(Seq.empty)
        val newIndexes = (tableObj \ "newIndexes").asOpt[Seq[JsValue]].getOrElse(Seq.empty)
        if (newFields.nonEmpty || newIndexes.nonEmpty) Some(maybeTableName.get -> (newFields, newIndexes))
        else None
      }
    }
  }
}
