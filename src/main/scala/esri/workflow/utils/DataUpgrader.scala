/*
 * Runs one-off maintenance on stored app data during an upgrade. upgradeData pulls the roles,
 * lookups and job template sections out of every update object and reads the stored schema
 * version. It then chains the steps strictly in order: rebuild job locations when the schema is
 * older than the 10.9.0 final version, merge role privileges, add lookups, fill parent ref ids,
 * set job template defaults, and re-encrypt the SMTP password. Each step yields Future[Done] and
 * returns at once when it has no input. Every step except the parent ref id step lets its failure
 * fail the whole chain and skip the later steps.
 */
package esri.workflow.utils

import akka.Done
import esri.workflow.WorkflowConstants.Fields._
import esri.workflow.WorkflowConstants.SchemaVersions._
import esri.workflow.WorkflowConstants.{Tables, _}
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.da.{AdminDB, ConfigDB}
import esri.workflow.models.da.{DataStoreLookup, DataStoreSettings, JobGeometry}
import esri.workflow.utils.security.EncryptionUtil
import javax.inject.Inject
import play.api.Logger
import play.api.cache.AsyncCacheApi
import play.api.libs.json.{JsNull, JsString, JsValue}

import scala.concurrent.{ExecutionContext, Future}

/**
 * Holds no mutable state. Every database access takes the implicit RequestContext passed into
 * upgradeData.
 */
class DataUpgrader @Inject()(adminDB: AdminDB,
                             configDB: ConfigDB,
                             schemaUtils: SchemaUtils,
                             geomUtils: GeomUtils,
                             cache: AsyncCacheApi,
                             encryptionUtil: EncryptionUtil)
                            (implicit executionContext: ExecutionContext) {
  private val logger = Logger(this.getClass)

  // Do data maintenance from the given updates
  // These updates are to tables holding app data (joblocations, config tables, etc.)
  // These updates do not have to do with items in ags (folders, hostedFeatureServices, etc.)
  def upgradeData(dataUpdates: Seq[JsValue])(implicit ctx: RequestContext): Future[Done] = {
    // An update object can carry several table keys, and objects without the key are dropped. For
    // example, two updates where only one has a roles key give a one-element Seq here.
    val roleUpdates = dataUpdates.flatMap(x => (x \ Tables.roles).asOpt[JsValue])
    val lookupData = dataUpdates.flatMap(x => (x \ Tables.lookups).asOpt[JsValue])
    val jobTemplateData = dataUpdates.flatMap(x => (x \ Tables.jobTemplates).asOpt[JsValue])

    // Each step starts only after the previous future completes. The schema version is read once
    // and used only to decide whether job locations need rebuilding.
    for {
      existingSchemaVersion <- configDB.getSchemaVersion
      existingSchemaSeq = schemaUtils.parseSchemaString(existingSchemaVersion)

      // job locations only need upgrading when the schema is earlier than 10.9.0 Final
      _ <- if (schemaUtils.isSchemaOutOfDate(existingSchemaSeq, version_10_9_0_Final)) upgradeJobLocations() else Future.successful(Done)

      _ <- upgradeRoles(roleUpdates)

      _ <- updateLookups(lookupData)

      // Runs on every upgrade, whatever the update input contains.
      _ <- updateParentRefIdsAllJobs()

      _ <- updateJobTemplateDefaultNameAndFinalStatus(jobTemplateData)

      _ <- updateEncryptedSMTPPassword()
    } yield Done
  }

  // update the job locations of each geometry layer
  private def upgradeJobLocations()(implicit ctx: RequestContext): Future[Done] = {
    // writes the jobs to the locations layer and marks them as having a location
    def updateJobLocations(jobsToUpdate: Seq[JobGeometry]): Future[Done] = {
      // Both writes start at once and run concurrently. Future.sequence fails if either write
      // fails.
      val locationUpdateFuture = adminDB.addJobLocations(ctx, Layers.locations, jobsToUpdate)
      val hasLocationUpdateFuture = adminDB.setHasLocation(ctx, jobsToUpdate.map(_.jobId))
      Future.sequence(Seq(locationUpdateFuture, hasLocationUpdateFuture)).map(_ => Done)
    }

    // pages through a layer, converting the job geometries, until there is no next start
    def updateJobsLocationsLayer(layer: String, convert: JobGeometry => JobGeometry, startAt: Int = 0): Future[Done] = {
      logger.debug(s"Update locations layer $layer. Starting with $startAt")
      (for {
        (results, nextStart) <- adminDB.getJobLocations(ctx, layer, startAt)
        convertedJobs = results.map(convert)
        updateFuture = updateJobLocations(convertedJobs)
        _ <- updateFuture
      } yield {
        // The yield produces a Future nested in a Future, which flatten unwraps. Paging recurses
        // from nextStart until the offset is negative, and a page is written before the next one
        // is fetched.
        if (nextStart < 0) Future.successful(Done) else updateJobsLocationsLayer(layer, convert, nextStart)
      }).flatten
    }

    logger.debug("Updating job locations")
    // for each geomType, update the locations in that layer
    for {
      // Layers run one after another. Polygons are only simplified, while lines and points are
      // buffered with their own distance before simplifying.
      _ <- updateJobsLocationsLayer(Layers.polygons, geomUtils.simplifyGeometry)
      _ <- updateJobsLocationsLayer(Layers.lines, geom => geomUtils.bufferAndSimplifyGeometry(geom, 10))
      _ <- updateJobsLocationsLayer(Layers.points, geom => geomUtils.bufferAndSimplifyGeometry(geom, 0.5))
    } yield {
      logger.debug("Done upgrading locations")
      Done
    }
  }

  private def upgradeRoles(tableData: Seq[JsValue])(implicit ctx: RequestContext): Future[Done] = {
    logger.debug("Updating roles")

    if(tableData.isEmpty) {
      logger.debug("No roles to update")
      return Future.successful(Done)
    }

    // Entries without a readable addPrivileges list are logged and skipped. Lists from all entries
    // are concatenated, so ["a"] and ["b","a"] give ["a","b","a"]; duplicates are removed per role
    // below.
    val newPrivileges =
      tableData.flatMap{ tableObj =>
        (tableObj \ "addPrivileges").asOpt[Seq[String]] match {
          case Some(updates) =>
            Some(updates)
          case _ =>
            logger.warn(s"Unable to read privileges to update roles")
            None
        }
      }.flatten

    if(newPrivileges.isEmpty) {
      logger.warn("No role privileges were found to update")
      return Future.successful(Done)
    }

    for {
      // get current roles and oids
      rolesWithOids <- configDB.getRolesWithOid
      // generate updated role and oids
      updatedRoles = rolesWithOids.flatMap{ roleInfo =>
        val role = roleInfo._2
        // distinct keeps the first occurrence order. A role with ["read"] plus new ["read","edit"]
        // ends up with ["read","edit"].
        val updatedPrivileges = (role.privileges ++ newPrivileges).distinct.toSeq
        val updatedRole = role.copy(privileges = updatedPrivileges)

        Some(roleInfo._1 -> updatedRole)
      }
      // update the system
      results <- FutureHelpers.seqFutures(updatedRoles) { roleInfo =>
        // roleInfo is (Long, DataStoreRole)
        configDB.updateRoleByOid(roleInfo._1, roleInfo._2)
      }
    } yield {
      // Each result is the boolean returned by updateRoleByOid. Partial or total failure is only
      // logged, and the step still completes with Done.
      val (success, failed) = results.partition(_ == true)
      if(success.isEmpty) {
        logger.warn(s"No roles were updated")
      } else if(failed.nonEmpty) {
        logger.warn("Not all roles were updated")
      }

      logger.debug("Done upgrading roles")
      Done
    }
  }

  private def updateLookups(lookupData: Seq[JsValue])(implicit ctx: RequestContext): Future[Done] = {
    logger.debug("Updating lookups")

    if(lookupData.isEmpty) {
      logger.debug("No lookups to update")
      return Future.successful(Done)
    }

    // Unlike roles, unreadable addRows entries are dropped silently.
    val lookupEntries =
      lookupData
        .flatMap{ tableObj =>
          (tableObj \ "addRows").asOpt[Seq[DataStoreLookup]] match {
            case Some(entries) =>
              Some(entries)
            case _ =>
              None
          }
        }.flatten

    if(lookupEntries.isEmpty) {
      logger.warn("No lookups were found to update")
      return Future.successful(Done)
    }

    //get existing lookup types
    for {
      existingLookupTypes <- configDB.getLookupTypes
      _ = if(existingLookupTypes.nonEmpty) logger.debug("Found existing lookup types: " + existingLookupTypes)
      // Only lookups whose type is not stored yet are written. A type that already exists is never
      // overwritten or extended, even if the update holds new values for it.
      lookupsToUpdate = lookupEntries.filter(item => !existingLookupTypes.contains(item.lookupType))
      _ <- if(lookupsToUpdate.nonEmpty) {
        logger.debug("Updating lookup entries: " + lookupsToUpdate)
        configDB.updateLookupTypes(lookupsToUpdate).map { result =>
          // clear the priority cache if priority values were updated
          lookupsToUpdate.find(_.lookupType.equals(priorityLookupType)).map(_ => cache.remove(PriorityUtil.getPriorityCacheKey(ctx.itemId)))
          result
        }
      } else {
        logger.debug("Found existing lookups with matching types, not overriding existing entries")
        Future.successful(Done)
      }
    } yield Done
  }

  private def updateParentRefIdsAllJobs()(implicit ctx: RequestContext): Future[Done] = {
    (adminDB.populateParentRefIdsAll recover {
      case ex =>
        logger.error("Unable to update parent job ref Ids for jobs", ex)
        Done
    }) map { _ =>
      Done
    }
  }

  private def updateJobTemplateDefaultNameAndFinalStatus(tableData: Seq[JsValue])(implicit ctx: RequestContext): Future[Done] = {
    logger.debug("Updating job template default name and final status")

    if(tableData.isEmpty){
      logger.debug("No job template updates")
      return Future.successful(Done)
    }

    // Only the first update object is read. The same holds for the final status and status values
    // below.
    val newDefaultJobName = tableData.map{ tableObj =>
      (tableObj \ "defaultJobName").asOpt[String]
    }.head
    if(newDefaultJobName.isEmpty) {
      logger.warn("Unable to read defaultJobName to update job templates")
    }

    val newDefaultFinalStatus = tableData.map{ tableObj =>
      (tableObj \ "defaultFinalStatus").asOpt[String]
    }.head
    if(newDefaultFinalStatus.isEmpty) {
      logger.warn("Unable to read defaultFinalStatus to update job templates")
    }

    val newDefaultStatus = tableData.map{ tableObj =>
      (tableObj \ "defaultStatus").asOpt[String]
    }.head
    if(newDefaultStatus.isEmpty) {
      logger.warn("Unable to read defaultStatus to update job templates")
    }

    // If at least one value is present the update goes ahead.
    if(newDefaultJobName.isEmpty && newDefaultFinalStatus.isEmpty && newDefaultStatus.isEmpty) {
      logger.warn("No defaultJobName, defaultFinalStatus or defaultStatus found to update job templates")
      Future.successful(Done)
    } else {
      // A value that could not be read is written as JsNull.
      val fields: Map[String, JsValue] = Map(
        defaultJobName -> newDefaultJobName.map(name => JsString(name)).getOrElse(JsNull),
        defaultFinalStatus -> newDefaultFinalStatus.map(name => JsString(name)).getOrElse(JsNull),
        defaultStatus -> newDefaultStatus.map(name => JsString(name)).getOrElse(JsNull)
      )
      // Limits the change to templates that have no default job name. Templates already set up
      // keep their values, so running the upgrade again changes nothing that this step has already
      // filled.
      val where = s"$defaultJobName IS NULL"

      adminDB.calculateJobTemplates(where, fields) map { _ =>
        logger.debug("Done upgrading job templates")
        Done
      }
    }
  }

  private def updateEncryptedSMTPPassword()(implicit ctx: RequestContext): Future[Done] = {
    (for {
      // Bypasses the cache so the currently stored value is the one re-encrypted.
      settings <- configDB.getSettings(ctx, useCache = false)
      maybeSMTPSetting = settings.find(_.propName.equalsIgnoreCase(SystemSettings.smtpPassword))
      // a password that cannot be decrypted is left as it is
      maybeOldDecryptedPassword = maybeSMTPSetting.flatMap(_.value).flatMap(encryptionUtil.decryptStringJKS)
      result <- (maybeOldDecryptedPassword, maybeSMTPSetting) match {
        case (Some(decryptedPassword), Some(oldSetting)) =>
          // The plain password from the old JKS decryption is encrypted again with encryptString.
          // The setting row is copied so its other fields stay the same.
          val newEncryptedPassword = encryptionUtil.encryptString(decryptedPassword)
          val newSettingValue = DataStoreSettings(Seq(oldSetting.copy(value = Some(newEncryptedPassword))))
          // The cached SMTP entry is removed before the write, so later reads fetch the stored
          // value.
          cache.remove(SystemSettings.smtpCacheKey)
          configDB.updateSettings(newSettingValue)
        case _ =>
          // A missing setting or an undecryptable value counts as success, so nothing is logged.
          Future.successful(Seq(true))
      }
    } yield {
      // A false in the update results is only logged, and the step still completes with Done.
      if (result.exists(_ == false)) {
        logger.error("Could not update SMTP password setting")
      }
      result
    }) map {_ =>
      Done
    }
  }
}
