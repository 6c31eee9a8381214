/*
 * Reads and writes the configuration rows of a workflow item, each kind in its own table or view
 * of the schema service, reached through layer(name)(ctx) and filtered by SQL where clauses built
 * from whereEq, getWhere and and. Single-row writes go through upsert, which updates the first
 * matching row or adds one; uniqueness checks run through refuseIf before any write, and a false
 * write result becomes a failed future through failUnless. The settings are cached under the
 * item's id and every settings write or delete drops that entry; creating or deleting a job
 * template drops the item's job template entry. A job template is written in a fixed order: its
 * new extended-property tables are created, its existing tables updated, its table associations
 * rewritten, and only then its own row.
 */
package esri.workflow.da

import akka.Done
import com.google.inject.ImplementedBy
import esri.workflow.WorkflowConstants
import esri.workflow.WorkflowConstants.{Fields, SystemSettings, Tables, Views}
import esri.workflow.WorkflowConstants.FeatureLayerProperties.Attributes
import esri.workflow.da.featureLayer._
import esri.workflow.exceptions._
import esri.workflow.models.da._
import esri.workflow.models.da.diagram.{DataStoreWorkflowDiagram, DataStoreWorkflowDiagramDescription, JobDiagram}
import esri.workflow.models.da.templates.DataStoreTemplate
import esri.workflow.models.rest.{Activity, Group, GroupRoleMembership, GroupRoleMembershipChanges, JobTemplateDescription, SearchTypeQuery, TemplateDescription}
import esri.workflow.utils.{ConfigUtils, EditType, WMXStringUtils, WorkflowCustomNaming}
import esri.workflow.utils.JsonHelpers._
import esri.workflow.utils.security.EncryptionUtil
import play.api.libs.json._

import scala.concurrent.Future
import scala.reflect.runtime.universe.WeakTypeTag

/**
 * Configuration data of a workflow item: schema version, settings, saved searches, templates,
 * lookups, roles and groups, sharing, diagrams, job templates with their extended-property tables,
 * and automations. Everything is kept in the feature layers of the item's schema service.
 */
@ImplementedBy(classOf[ConfigDBImpl])
trait ConfigDB extends DBChild {
  protected val stringUtils: WMXStringUtils
  protected val configUtils: ConfigUtils
  /**
   * Used only by the settings methods, to decrypt values read into the cache and to encrypt values
   * marked encrypted before they are stored.
   */
  protected val encryptionUtils: EncryptionUtil

  /**
   * Shared options with resultRecordCount -1, passed by the queries that read a whole table, type
   * or role set rather than one row.
   */
  private val allRows = QueryOptions(resultRecordCount = Some(-1))

  // Callers pass the context either way. A member called both as f(a)(ctx) and as f(a, ctx) has a
  // second form whose DummyImplicit keeps the two apart after erasure.

  private implicit val settingFormat: Format[DataStoreSettingValue] = DataStoreSettingValue.format

  // Privileges are stored as JSON text in a string column, the form that the role reader parses.
  private val roleFormat: Format[DataStoreRole] = Format(DataStoreRole.dataStoreFormat, Writes { (r: DataStoreRole) =>
    // Reads with the role's own store format; writes that object and then replaces its privileges
    // with the JSON text of the list, so a list of two privileges is stored as the string of a
    // two-element JSON array. It is not implicit, so only updateRole and updateRoleByOid pass it.
    DataStoreRole.dataStoreFormat.writes(r).as[JsObject] + ("privileges" -> JsString(Json.stringify(Json.toJson(r.privileges))))
  })
  /**
   * Implicit so that queryFeatures[RoleGroup] in getRoleGroups can turn the layer's hits into
   * role-group rows.
   */
  private implicit object RoleGroupReader extends StandardHitReader[RoleGroup]

  // A diagram's details are stored as JSON text, the form that JobDiagram.r parses.
  private implicit val diagramFormat: Format[DataStoreWorkflowDiagram] = Format(JobDiagram.r, Writes { (d: DataStoreWorkflowDiagram) =>
    // Writes only the flat columns of a diagram, with diagramDetails turned into one JSON string;
    // reads go through JobDiagram.r, which parses that string back.
    Json.obj(Fields.diagramId -> d.diagramId, Fields.diagramVersion -> d.diagramVersion, Fields.diagramName -> d.diagramName,
      Fields.description -> d.description, Fields.diagramDetails -> Json.stringify(Json.toJson(d.diagramDetails)))
  })
  /**
   * Implicit indexable picked up by addFeature when createDiagram and updateDiagram write diagram
   * rows.
   */
  private implicit object DiagramIndexable extends StandardIndexable[DataStoreWorkflowDiagram]

  /**
   * Equality filter on one column, written as a one-value getWhere; every single-value filter in
   * this trait goes through it.
   */
  private def whereEq(field: String, value: String): String = getWhere(field, Seq(value))

  /**
   * The message is by-name, so it is built only when items is empty; the first item wins when
   * there are several.
   */
  private def first[T](items: Seq[T], what: => String): T = items.headOption.getOrElse(throw MissingConfigItemException(s"$what was not found"))

  /** Updates the first row matching where, or adds the row when none matches */
  private def upsert[T](l: FeatureLayer, where: String, t: T)(implicit idx: Indexable[T], format: Format[T]): Future[Boolean] =
    // Only the oid that getOidForFeature returns is updated, so with several matching rows just
    // one changes; with none, t is added as a new row. The Boolean is the write's own result.
    l.getOidForFeature(where).flatMap {
      case Some(oid) => l.updateFeature(oid, t)
      case None => l.addFeature(t)
    }

  /**
   * Turns a false write result into a WorkflowDataStoreException, so the caller's future fails
   * instead of completing with false.
   */
  private def failUnless(ok: Boolean, message: => String): Unit = if (!ok) throw WorkflowDataStoreException(message)

  /**
   * Fails with InvalidArgumentException when the existence check yields true; a false check
   * completes with unit and the caller goes on to write.
   */
  private def refuseIf(exists: Future[Boolean], message: => String): Future[Unit] =
    exists.map(e => if (e) throw InvalidArgumentException(message))

  // ---------------------------------------------------------------- schema version

  def getSchemaVersion(implicit ctx: RequestContext): Future[String] =
    // Takes the first row whose propName is the schema version key; no row, or a row whose value
    // is None, fails the future.
    layer(Tables.settings).queryFeatures[DataStoreSettingValue](whereEq(Fields.propName, SystemSettings.schemaVersion)).map { rows =>
      rows.headOption.flatMap(_.value).getOrElse(throw WorkflowDataStoreException("The schema version of the workflow item was not found"))
    }

  /**
   * Upserts on the same filter getSchemaVersion reads, so repeated calls rewrite one row. It
   * leaves the settings cache entry in place, unlike updateSettings.
   */
  def updateSchemaVersion(version: String, ctx: RequestContext): Future[Boolean] =
    upsert(layer(Tables.settings)(ctx), whereEq(Fields.propName, SystemSettings.schemaVersion),
      DataStoreSettingValue(SystemSettings.schemaVersion, Some(version)))

  // ---------------------------------------------------------------- settings

  private def settingsCacheKey(ctx: RequestContext) = s"${ctx.itemId}_settings"

  /**
   * With useCache the settings come from the cache, with encrypted values decrypted; without it
   * they are read from the store as they are kept there, encrypted values still encrypted.
   */
  def getSettings(ctx: RequestContext, useCache: Boolean = true): Future[Seq[DataStoreSettingValue]] = {
    // A def, so each use issues a fresh query over every settings row.
    def stored = layer(Tables.settings)(ctx).queryFeatures[DataStoreSettingValue](WorkflowConstants.getAllWhereClause, allRows).map(_.toList)
    // The uncached path neither reads nor fills the cache, and returns encrypted values as stored.
    if (!useCache) stored
    // Looked up on the execution context: the e-mail settings are computed as another entry of the
    // same cache, and an entry computed inside another one's computation can fail with "Recursive update".
    else Future.unit.flatMap(_ => cache.getOrElseUpdate(settingsCacheKey(ctx))(stored.map(_.map { s =>
      // Only rows flagged encrypted are decrypted; a value of None stays None.
      if (s.encrypted) s.copy(value = s.value.map(encryptionUtils.decryptString)) else s
    })))
  }

  /** Values marked encrypted are encrypted before they are stored; one result per setting */
  def updateSettings(settings: DataStoreSettings, ctx: RequestContext)(implicit d: DummyImplicit): Future[Seq[Boolean]] =
    // Encrypts each value flagged encrypted, then hands off to the overload below; the
    // DummyImplicit only keeps the two overloads distinct after erasure. A setting flagged
    // encrypted with value v is stored as encryptString(v); one not flagged is stored unchanged.
    updateSettings(settings.copy(settings = settings.settings.map(s => if (s.encrypted) s.copy(value = s.value.map(encryptionUtils.encryptString)) else s)))(ctx)

  /** Values are stored as they are given, so a caller encrypts what is to be stored encrypted; one result per setting */
  def updateSettings(settings: DataStoreSettings)(implicit ctx: RequestContext): Future[Seq[Boolean]] = {
    // One layer handle is shared by all the upserts below.
    val l = layer(Tables.settings)
    for {
      // The upserts run concurrently, one per setting, each matched by propName; results come back
      // in the order of the given settings.
      results <- Future.sequence(settings.settings.map(s => upsert(l, whereEq(Fields.propName, s.propName), s)))
      // Dropped only after every upsert has succeeded, so the next cached getSettings reloads and
      // decrypts; if any upsert fails the for-comprehension stops here and the old entry stays.
      _ <- cache.remove(settingsCacheKey(ctx))
    } yield results
  }

  def deleteSettings(propNames: Seq[String], ctx: RequestContext): Future[Boolean] =
    // An empty list returns false without touching the store or the cache.
    if (propNames.isEmpty) Future.successful(false)
    else for {
      // A single query deletes every named setting; the Boolean is the delete's own result.
      deleted <- layer(Tables.settings)(ctx).deleteFeaturesByQuery(getWhere(Fields.propName, propNames))
      _ <- cache.remove(settingsCacheKey(ctx))
    } yield deleted

  // ---------------------------------------------------------------- saved searches

  def createSavedSearch(search: DataStoreSavedSearch, checkIdIsUnique: Boolean, ctx: RequestContext): Future[Boolean] = {
    // Layer handle shared by the uniqueness check and the add.
    val l = layer(Tables.savedSearches)(ctx)
    for {
      // The id check runs only when the caller asks for it; a taken id fails with
      // InvalidArgumentException before anything is written.
      _ <- if (checkIdIsUnique) refuseIf(helpers.duplicatesExist(l, Fields.searchId, search.searchId, None: Option[Long]), s"Search id ${search.searchId} already exists")
           else Future.unit
      // A false result fails the future below, so a completed future always carries true.
      added <- l.addFeature(search)
    } yield { failUnless(added, s"Search ${search.searchName} was not created"); added }
  }

  /**
   * The search is found by the id in the path; the body's searchId is overwritten with it, so an
   * update cannot move a search to another id.
   */
  def updateSavedSearch(searchId: String, search: DataStoreSavedSearch, ctx: RequestContext): Future[Boolean] = {
    val l = layer(Tables.savedSearches)(ctx)
    l.getOidForFeature(whereEq(Fields.searchId, searchId)).flatMap {
      case Some(oid) => l.updateFeature(oid, search.copy(searchId = searchId))
      // No stored row gives MissingConfigItemException rather than adding one.
      case None => throw MissingConfigItemException(s"Search $searchId was not found")
    }
  }

  /**
   * The search row is deleted first; when none matched the future fails here and its share rows
   * are left alone.
   */
  def deleteSavedSearch(searchId: String, ctx: RequestContext): Future[Boolean] = for {
    found <- layer(Tables.savedSearches)(ctx).deleteFeaturesByQuery(whereEq(Fields.searchId, searchId))
    _ = if (!found) throw MissingConfigItemException(s"Search $searchId was not found")
    // Removes the groups the search was shared with, matched by the search id and the
    // shared-search item type.
    _ <- layer(Tables.shareRelationships)(ctx).deleteFeaturesByQuery(shareWhere(searchId, ItemType.SharedSearch))
  } yield found

  /** None and All give every search; a search stored without a type counts as Standard */
  def getSavedSearches(ctx: RequestContext, searchType: Option[SearchTypeQuery]): Future[Seq[DataStoreSavedSearch]] = {
    // Standard also matches rows whose searchType is NULL; e.g. a search stored with no type shows
    // up under Standard but not under Chart.
    val where = searchType match {
      case Some(SearchTypeQuery.Standard) => s"(${whereEq(Fields.searchType, "Standard")} OR ${Fields.searchType} IS NULL)"
      case Some(SearchTypeQuery.Chart) => whereEq(Fields.searchType, "Chart")
      // Covers both None and All.
      case _ => WorkflowConstants.getAllWhereClause
    }
    layer(Tables.savedSearches)(ctx).queryFeatures[DataStoreSavedSearch](where, allRows).map(_.toList)
  }

  // ---------------------------------------------------------------- templates

  private def templateWhere(templateId: String, templateType: String) =
    // Templates are keyed by id and type together, so the same id may exist once under each type.
    and(whereEq(Fields.templateId, templateId), whereEq(Fields.templateType, templateType))

  /**
   * Template names are unique within one type only; rows with the template's own id are excluded,
   * so re-saving a template under its current name passes.
   */
  private def checkTemplateName(l: FeatureLayer, t: DataStoreTemplate): Future[Unit] =
    refuseIf(helpers.duplicatesExist(l, and(whereEq(Fields.templateType, t.templateType), whereEq(Fields.templateName, t.templateName),
      s"NOT ${whereEq(Fields.templateId, t.templateId)}")), s"Template name ${t.templateName} already exists")

  /**
   * Checks run in order: id (when asked), then name, then the add; any failure stops before
   * writing.
   */
  def createTemplate(template: DataStoreTemplate, checkIdIsUnique: Boolean, ctx: RequestContext): Future[Boolean] = {
    val l = layer(Tables.templates)(ctx)
    for {
      _ <- if (checkIdIsUnique) refuseIf(helpers.duplicatesExist(l, Fields.templateId, template.templateId, None: Option[Long]), s"Template id ${template.templateId} already exists")
           else Future.unit
      _ <- checkTemplateName(l, template)
      added <- l.addFeature(template)
    } yield { failUnless(added, s"Template ${template.templateName} was not created"); added }
  }

  /** The template as it is stored, not decoded */
  def getTemplate(templateId: String, templateType: String, ctx: RequestContext): Future[DataStoreTemplate] =
    // The row is returned undecoded; no match fails with MissingConfigItemException through first.
    layer(Tables.templates)(ctx).queryFeatures[DataStoreTemplate](templateWhere(templateId, templateType))
      .map(rows => first(rows.toList, s"Template $templateId"))

  /**
   * Reads only id and name, ordered by name, with every matching row.
   */
  def getTemplates(templateType: String, ctx: RequestContext): Future[Seq[TemplateDescription]] =
    layer(Tables.templates)(ctx).queryFeatures[TemplateDescription](whereEq(Fields.templateType, templateType),
      QueryOptions(Seq(Fields.templateId, Fields.templateName), Seq(Fields.templateName), Some(-1)))(
      TemplateDescription.TemplateDescriptionHitReader, TemplateDescription.format, implicitly[WeakTypeTag[TemplateDescription]]).map(_.toList)

  /**
   * The name check runs before the lookup, so a renamed template clashing with another fails even
   * if its own id is missing.
   */
  def updateTemplate(template: DataStoreTemplate, ctx: RequestContext): Future[Boolean] = {
    val l = layer(Tables.templates)(ctx)
    for {
      _ <- checkTemplateName(l, template)
      oid <- l.getOidForFeature(templateWhere(template.templateId, template.templateType))
      // A missing row fails rather than being added.
      updated <- l.updateFeature(oid.getOrElse(throw MissingConfigItemException(s"Template ${template.templateId} was not found")), template)
    } yield updated
  }

  /**
   * Deletes by id and type; nothing matched fails with MissingConfigItemException.
   */
  def deleteTemplate(templateId: String, templateType: String, ctx: RequestContext): Future[Boolean] =
    layer(Tables.templates)(ctx).deleteFeaturesByQuery(templateWhere(templateId, templateType)).map { found =>
      if (!found) throw MissingConfigItemException(s"Template $templateId was not found")
      found
    }

  // ---------------------------------------------------------------- lookups

  def getLookups(lookupType: String, ctx: RequestContext)(implicit d: DummyImplicit): Future[Seq[DataStoreLookup]] =
    // Rows of one type, ordered by their value column, all rows returned.
    layer(Tables.lookups)(ctx).queryFeatures[DataStoreLookup](whereEq(Fields.lookupType, lookupType),
      QueryOptions(orderByFields = Seq(Fields.value), resultRecordCount = Some(-1))).map(_.toList)

  /**
   * Implicit-context form; the DummyImplicit on the other form keeps the two apart.
   */
  def getLookups(lookupType: String)(implicit ctx: RequestContext): Future[Seq[DataStoreLookup]] = getLookups(lookupType, ctx)

  /** Replaces the rows of the lookup type with the given lookups */
  def updateLookupType(lookupType: String, lookups: Seq[DataStoreLookup], ctx: RequestContext): Future[Boolean] = {
    // Replaces the type's rows: delete then add, so a failed add leaves the type with none of its
    // old rows.
    val l = layer(Tables.lookups)(ctx)
    for {
      _ <- l.deleteFeaturesByQuery(whereEq(Fields.lookupType, lookupType))
      // Each lookup is rewritten to lookupType before it is added, whatever type it carried; an
      // empty list just clears the type.
      failures <- if (lookups.isEmpty) Future.successful(Seq()) else l.addFeatures(lookups.map(_.copy(lookupType = lookupType)))
    } yield { failUnless(failures.isEmpty, s"Not all lookups of type $lookupType were written"); true }
  }

  /**
   * Removes every row of the type; nothing matched fails with MissingConfigItemException.
   */
  def deleteLookupType(lookupType: String, ctx: RequestContext): Future[Boolean] =
    layer(Tables.lookups)(ctx).deleteFeaturesByQuery(whereEq(Fields.lookupType, lookupType)).map { found =>
      if (!found) throw MissingConfigItemException(s"Lookup type $lookupType was not found")
      found
    }

  /**
   * Distinct values are asked of the service and made distinct again here; rows without a type are
   * skipped.
   */
  def getLookupTypes(implicit ctx: RequestContext): Future[Seq[String]] =
    layer(Tables.lookups).queryFeaturesRaw(WorkflowConstants.getAllWhereClause,
      QueryOptions(Seq(Fields.lookupType), resultRecordCount = Some(-1), returnDistinctValues = Some(true)))
      .map(_.flatMap(f => (f \ Attributes \ Fields.lookupType).asOpt[String]).toList.distinct)

  /** Adds the lookups whose type is not stored yet */
  def updateLookupTypes(lookups: Seq[DataStoreLookup])(implicit ctx: RequestContext): Future[Boolean] =
    // Adds whole types only: with Priority already stored, input Priority/High and Region/North
    // adds only Region/North, even though High is new.
    for {
      existing <- getLookupTypes
      toAdd = lookups.filterNot(l => existing.contains(l.lookupType))
      failures <- if (toAdd.isEmpty) Future.successful(Seq()) else layer(Tables.lookups).addFeatures(toAdd)
    } yield { failUnless(failures.isEmpty, "Not all lookups were written"); true }

  // ---------------------------------------------------------------- roles and groups

  private def readRoles(name: String, where: String)(implicit ctx: RequestContext): Future[Seq[DataStoreRole]] =
    // name may be a table or a view; both are read as role rows.
    layer(name).queryFeatures[DataStoreRole](where, allRows).map(_.toList)

  def getRoles(implicit ctx: RequestContext): Future[Seq[DataStoreRole]] = readRoles(Tables.roles, WorkflowConstants.getAllWhereClause)

  /**
   * The first role with that name; none fails with MissingConfigItemException.
   */
  def getRole(roleName: String)(implicit ctx: RequestContext): Future[DataStoreRole] =
    readRoles(Tables.roles, whereEq(Fields.roleName, roleName)).map(first(_, s"Role $roleName"))

  /**
   * Upserts by role name, writing privileges as JSON text through roleFormat.
   */
  def updateRole(role: DataStoreRole)(implicit ctx: RequestContext): Future[Boolean] =
    upsert(layer(Tables.roles), whereEq(Fields.roleName, role.roleName), role)(DataStoreRole.RoleIndexable, roleFormat)

  /** False when there was no such role; the role's group rows go with it */
  def deleteRole(roleName: String)(implicit ctx: RequestContext): Future[Boolean] =
    // The role's group rows are deleted only when the role itself was found; the result is whether
    // the role existed.
    for {
      found <- layer(Tables.roles).deleteFeaturesByQuery(whereEq(Fields.roleName, roleName))
      _ <- if (found) layer(Tables.roleGroups).deleteFeaturesByQuery(whereEq(Fields.roleName, roleName)) else Future.successful(false)
    } yield found

  /**
   * Reads every role-group row matching where.
   */
  private def getRoleGroups(where: String)(implicit ctx: RequestContext): Future[Seq[RoleGroup]] =
    layer(Tables.roleGroups).queryFeatures[RoleGroup](where, allRows).map(_.toList)

  /**
   * Joins roles with their group rows in memory; a role with no group rows gets an empty group
   * list.
   */
  def getAllRoles(ctx: RequestContext): Future[Seq[DataStoreRoleDeprecated]] = {
    implicit val c: RequestContext = ctx
    for {
      roles <- getRoles
      groups <- getRoleGroups(WorkflowConstants.getAllWhereClause)
    } yield {
      val byRole = groups.groupBy(_.roleName)
      roles.map(r => DataStoreRoleDeprecated(r.roleName, r.description, r.privileges, byRole.getOrElse(r.roleName, Seq())))
    }
  }

  /** Roles that contain any of the groups, read from the roles view */
  def getRolesForGroups(groups: Seq[Group])(implicit ctx: RequestContext): Future[Seq[DataStoreRole]] =
    // No groups gives no roles without a query; the roles view can hold one row per role and
    // group, so the rows are collapsed by distinctRoles.
    if (groups.isEmpty) Future.successful(Seq())
    else readRoles(Views.roles, getWhere(Fields.groupId, groups.map(_.id))).map(distinctRoles)

  /** The same as getRolesForGroups, read from the tables, for when the views may be missing */
  def getRolesForGroupsNoView(groups: Seq[Group])(implicit ctx: RequestContext): Future[Seq[DataStoreRole]] =
    // Two queries instead of the view: role names from the group rows, then the roles with those
    // names.
    if (groups.isEmpty) Future.successful(Seq())
    else for {
      roleGroups <- getRoleGroups(getWhere(Fields.groupId, groups.map(_.id)))
      roleNames = roleGroups.map(_.roleName).distinct
      // No matching group rows means no roles query at all.
      roles <- if (roleNames.isEmpty) Future.successful(Seq()) else readRoles(Tables.roles, getWhere(Fields.roleName, roleNames))
    } yield roles

  /**
   * Keeps one row per role name and sorts the result by name.
   */
  private def distinctRoles(roles: Seq[DataStoreRole]): Seq[DataStoreRole] = roles.groupBy(_.roleName).values.map(_.head).toList.sortBy(_.roleName)

  /**
   * Each role with the object id of its row, for updates by oid.
   */
  def getRolesWithOid(implicit ctx: RequestContext): Future[Seq[(Long, DataStoreRole)]] =
    layer(Tables.roles).queryFeaturesWithOid[DataStoreRole](WorkflowConstants.getAllWhereClause, allRows).map(_.toList)

  /**
   * Writes through roleFormat so privileges are stored as JSON text, like updateRole.
   */
  def updateRoleByOid(oid: Long, role: DataStoreRole)(implicit ctx: RequestContext): Future[Boolean] =
    layer(Tables.roles).updateFeature(oid, role)(DataStoreRole.RoleIndexable, roleFormat)

  /** The names of the roles that contain the group */
  def getGroup(groupId: String)(implicit ctx: RequestContext): Future[GroupRoleMembership] =
    // Role names listed once each, even if the group has several rows for one role.
    getRoleGroups(whereEq(Fields.groupId, groupId)).map(rgs => GroupRoleMembership(rgs.map(_.roleName).distinct))

  def updateGroup(groupId: String, changes: GroupRoleMembershipChanges)
                 (implicit ctx: RequestContext, indexable: Indexable[RoleGroup] = RoleGroup.RoleGroupIndexable): Future[Boolean] = {
    val l = layer(Tables.roleGroups)
    for {
      current <- getGroup(groupId)
      // Adds are deduplicated and skip roles the group already has: with current A, B and adds B,
      // C, C only C is added.
      adds = changes.adds.roles.distinct.filterNot(current.roles.contains)
      failures <- if (adds.isEmpty) Future.successful(Seq()) else l.addFeatures(adds.map(RoleGroup(_, groupId, "")))
      // Deletes skip roles the group does not have: deletes A, D with current A, B removes only A.
      deletes = changes.deletes.roles.filter(current.roles.contains)
      // The result reflects the adds alone; the delete's own Boolean is not used.
      _ <- if (deletes.isEmpty) Future.successful(true)
           else l.deleteFeaturesByQuery(and(whereEq(Fields.groupId, groupId), getWhere(Fields.roleName, deletes)))
    } yield failures.isEmpty
  }

  // ---------------------------------------------------------------- sharing

  private def shareWhere(itemId: String, itemType: ItemType) = and(whereEq(Fields.item, itemId), whereEq(Fields.`type`, itemType.entryName))

  /** Replaces the groups the item is shared with */
  def shareItem(itemId: String, itemType: ItemType, groupIds: Seq[String], ctx: RequestContext): Future[Boolean] = {
    // Replaces the item's sharing: all its rows for this item type are deleted, then one row per
    // distinct group is added.
    val l = layer(Tables.shareRelationships)(ctx)
    for {
      _ <- l.deleteFeaturesByQuery(shareWhere(itemId, itemType))
      // An empty group list leaves the item shared with no group.
      failures <- if (groupIds.isEmpty) Future.successful(Seq())
                  else l.addFeatures(groupIds.distinct.map(DataStoreShareRelationship(itemId, itemType, _)))
    } yield { failUnless(failures.isEmpty, s"Item $itemId was not shared with every group"); true }
  }

  /**
   * Every share row of the item.
   */
  def getShareDetails(ctx: RequestContext): Future[Seq[DataStoreShareRelationship]] =
    layer(Tables.shareRelationships)(ctx).queryFeatures[DataStoreShareRelationship](WorkflowConstants.getAllWhereClause, allRows).map(_.toList)

  /**
   * Only the group ids the item is shared with, for the given item type.
   */
  def getShareDetails(itemId: String, itemType: ItemType)(implicit ctx: RequestContext): Future[Seq[String]] =
    layer(Tables.shareRelationships).queryFeatures[DataStoreShareRelationship](shareWhere(itemId, itemType), allRows).map(_.map(_.sharedWith).toList)

  // ---------------------------------------------------------------- diagrams

  def getDiagram(diagramId: String, diagramVersion: Int, ctx: RequestContext)(implicit d: DummyImplicit): Future[DataStoreWorkflowDiagram] =
    // A given version; the lookup and its failure cases belong to getDiagramInt.
    getDiagramInt[DataStoreWorkflowDiagram](diagramId, diagramVersion, ctx)

  /** The latest version */
  def getDiagram(diagramId: String, ctx: RequestContext)(implicit d: DummyImplicit): Future[DataStoreWorkflowDiagram] =
    // Matches every column with no version given and takes the first row; no row fails with
    // InvalidDiagramException.
    getDiagramMatch(diagramId, None, Seq("*"), ctx).map { rows =>
      getValidatedDiagram[DataStoreWorkflowDiagram](diagramId, rows.headOption.getOrElse(throw InvalidDiagramException(s"Diagram $diagramId was not found")))
    }

  /**
   * Implicit-context forms that forward to the explicit ones.
   */
  def getDiagram(diagramId: String)(implicit ctx: RequestContext): Future[DataStoreWorkflowDiagram] = getDiagram(diagramId, ctx)

  def getDiagram(diagramId: String, diagramVersion: Int)(implicit ctx: RequestContext): Future[DataStoreWorkflowDiagram] =
    getDiagram(diagramId, diagramVersion, ctx)

  /** Every version of every diagram */
  def getDiagramDescriptions(ctx: RequestContext): Future[Seq[DataStoreWorkflowDiagramDescription]] =
    // Descriptions only, without details: one entry per stored row, so a diagram with three
    // versions appears three times.
    layer(Tables.diagrams)(ctx).queryFeatures[DataStoreWorkflowDiagramDescription](WorkflowConstants.getAllWhereClause,
      QueryOptions(Seq(Fields.diagramId, Fields.diagramName, Fields.diagramVersion, Fields.description), resultRecordCount = Some(-1))).map(_.toList)

  /** Object id of each stored version -> its version number */
  def getDiagramVersionIds(diagramId: String, diagramVersion: Option[Int], ctx: RequestContext): Future[Map[Long, Int]] =
    // Every matching row, read for oid and version only; e.g. rows 10 and 11 holding versions 1
    // and 2 give Map(10 -> 1, 11 -> 2).
    getDiagramMatch(diagramId, diagramVersion, Seq(Fields.objectId, Fields.diagramVersion), ctx, all = true)
      .map(_.map(a => (a \ Fields.objectId).as[Long] -> (a \ Fields.diagramVersion).as[Int]).toMap)

  /**
   * Names are unique across diagrams; rows with the same diagramId are excluded, so every version
   * of one diagram may share its name.
   */
  private def checkDiagramName(l: FeatureLayer, d: DataStoreWorkflowDiagram): Future[Unit] =
    refuseIf(helpers.duplicatesExist(l, Fields.diagramName, d.diagramName, Some(Fields.diagramId), Some(d.diagramId)),
      s"Diagram name ${d.diagramName} already exists")

  /**
   * Id check (when asked), then the name check, then the add; returns the diagram's id.
   */
  def createDiagram(diagram: DataStoreWorkflowDiagram, checkIdIsUnique: Boolean, ctx: RequestContext): Future[String] = {
    val l = layer(Tables.diagrams)(ctx)
    for {
      _ <- if (checkIdIsUnique) refuseIf(helpers.duplicatesExist(l, Fields.diagramId, diagram.diagramId, None: Option[Long]), s"Diagram id ${diagram.diagramId} already exists")
           else Future.unit
      _ <- checkDiagramName(l, diagram)
      added <- l.addFeature(diagram)
    } yield { failUnless(added, s"Diagram ${diagram.diagramName} was not created"); diagram.diagramId }
  }

  /** Writes the diagram as a new version row; the rows of earlier versions stay */
  def updateDiagram(diagram: DataStoreWorkflowDiagram, ctx: RequestContext): Future[Boolean] = {
    // Only the name check runs before the new version row is added.
    val l = layer(Tables.diagrams)(ctx)
    checkDiagramName(l, diagram).flatMap(_ => l.addFeature(diagram))
  }

  /**
   * Deletes one row by its object id, whatever version it holds.
   */
  def deleteDiagramByOID(oid: Long, ctx: RequestContext): Future[Boolean] = layer(Tables.diagrams)(ctx).deleteFeature(oid)

  /** One version, or every version for None; false when nothing matched */
  def deleteDiagram(diagramId: String, diagramVersion: Option[Int], ctx: RequestContext): Future[Boolean] =
    // Without a version the clause is an empty string, leaving only the id filter, so every
    // version matches.
    layer(Tables.diagrams)(ctx).deleteFeaturesByQuery(and(whereEq(Fields.diagramId, diagramId),
      diagramVersion.map(v => whereEq(Fields.diagramVersion, v.toString)).getOrElse("")))

  /**
   * Counts jobs naming the diagram, and with a version only jobs on that version.
   */
  def diagramInUse(diagramId: String, diagramVersion: Option[Int], ctx: RequestContext): Future[Boolean] =
    layer(Tables.jobs)(ctx).getCount(and(whereEq(Fields.diagram, diagramId),
      diagramVersion.map(v => whereEq(Fields.diagramVersion, v.toString)).getOrElse(""))).map(_ > 0)

  /**
   * Job templates name a diagram, not a version, and use its latest version: a single version is
   * in use by them only when it is the latest one.
   */
  def diagramInUseJobTemplate(diagramId: String, diagramVersion: Option[Int], ctx: RequestContext): Future[Boolean] =
    // Used by job templates at all; without a version this alone is the answer.
    for {
      usedByTemplates <- layer(Tables.jobTemplates)(ctx).getCount(whereEq(Fields.diagramId, diagramId)).map(_ > 0)
      // The latest version is looked up only when templates use the diagram and a version was
      // asked; with versions 1, 2 and 3 stored, version 3 is in use and version 2 is not.
      latest <- if (usedByTemplates && diagramVersion.isDefined) getDiagramVersionIds(diagramId, None, ctx).map(_.values.foldLeft(Int.MinValue)(math.max))
                else Future.successful(0)
    } yield usedByTemplates && diagramVersion.forall(_ == latest)

  // ---------------------------------------------------------------- job templates

  def getJobTemplate(jobTemplateId: String)(implicit ctx: RequestContext): Future[DataStoreJobTemplate] = getJobTemplate(jobTemplateId, ctx)

  /**
   * Ids and names only, ordered by name.
   */
  def getJobTemplates(implicit ctx: RequestContext): Future[Seq[JobTemplateDescription]] =
    layer(Tables.jobTemplates).queryFeatures[JobTemplateDescription](WorkflowConstants.getAllWhereClause,
      QueryOptions(Seq(Fields.jobTemplateId, Fields.jobTemplateName), Seq(Fields.jobTemplateName), Some(-1))).map(_.toList)

  /**
   * In use when any job names the template.
   */
  def jobTemplateInUse(jobTemplateId: String)(implicit ctx: RequestContext): Future[Boolean] =
    layer(Tables.jobs).getCount(whereEq(Fields.jobTemplateId, jobTemplateId)).map(_ > 0)

  /**
   * Activities are stored as JSON text; a template without it gives no activities and text that
   * fails validation fails the future.
   */
  def getJobTemplateActivities(jobTemplateId: String, ctx: RequestContext): Future[Seq[Activity]] =
    getJobTemplate(jobTemplateId, ctx).map(_.activities.map(a => Json.parse(a).validate[Seq[Activity]].handleJsError).getOrElse(Seq()))

  /**
   * No ids gives an empty map without a query; a template with no default final status maps to
   * None.
   */
  def getJobTemplateDefaultFinalStatuses(jobTemplateIds: Seq[String])(implicit ctx: RequestContext): Future[Map[String, Option[String]]] =
    if (jobTemplateIds.isEmpty) Future.successful(Map())
    else layer(Tables.jobTemplates).queryFeaturesRaw(getWhere(Fields.jobTemplateId, jobTemplateIds),
      QueryOptions(Seq(Fields.jobTemplateId, Fields.defaultFinalStatus), resultRecordCount = Some(-1))).map(_.map { f =>
      (f \ Attributes \ Fields.jobTemplateId).as[String] -> (f \ Attributes \ Fields.defaultFinalStatus).asOpt[String]
    }.toMap)

  /** Table name -> table id of the stored extended-property tables with these names */
  def getTableIdsForTableNames(tableNames: Seq[String])(implicit ctx: RequestContext): Future[Map[String, String]] =
    // No names gives an empty map without a query; names with no stored table are absent from the
    // result.
    if (tableNames.isEmpty) Future.successful(Map())
    else layer(Tables.extPropertyTableDefinitions).queryFeatures[DataStoreExtendedPropertyTableDefinitionDescription](
      getWhere(Fields.tableName, tableNames), allRows).map(_.map(t => t.tableName -> t.tableId).toMap)

  /** Each table definition, with its properties, and the job templates it belongs to */
  def getTableDefinitions(implicit ctx: RequestContext): Future[Seq[(DataStoreExtendedPropertyTableDefinition, Seq[JobTemplateDescription])]] =
    // Joins three reads: tables with their properties, template-to-table rows and template
    // descriptions.
    for {
      (tables, props) <- extPropertyHelpers.getExtPropsByTableIds(Set(), ctx)
      xrefs <- layer(Tables.jobTemplatesToExtPropertyTableDefXref).queryFeatures[JobTemplatesToExtPropsXref](WorkflowConstants.getAllWhereClause, allRows)
      templates <- getJobTemplates
    } yield {
      val templatesById = templates.map(t => t.jobTemplateId -> t).toMap
      // Sorted before grouping, so each table's properties keep propertyOrder inside their group.
      val propsByTable = props.sortBy(_.propertyOrder).groupBy(_.tableId)
      // Tables come out by name; an association whose template is not among the descriptions is
      // dropped.
      tables.sortBy(_.tableName).map { t =>
        t.copy(extendedPropertyDefinitions = propsByTable.getOrElse(t.tableId, Seq())) ->
          xrefs.filter(_.tableId == t.tableId).flatMap(x => templatesById.get(x.jobTemplateId)).toList
      }
    }

  /**
   * Job template names are unique; rows with the template's own id are excluded so re-saving
   * passes.
   */
  private def checkJobTemplateName(l: FeatureLayer, t: DataStoreJobTemplate): Future[Unit] =
    refuseIf(helpers.duplicatesExist(l, Fields.jobTemplateName, t.jobTemplateName, Some(Fields.jobTemplateId), Some(t.jobTemplateId)),
      s"Job template name ${t.jobTemplateName} already exists")

  /**
   * One association row per table of the template, with the table's order; none when the template
   * has no tables.
   */
  private def xrefRows(t: DataStoreJobTemplate): Seq[JobTemplatesToExtPropsXref] =
    t.extendedPropertyTableDefinitions.getOrElse(Seq()).map(table => JobTemplatesToExtPropsXref(table.tableId, table.tableOrder, t.jobTemplateId))

  /**
   * Adds the layers of new extended-property tables to the schema service and stores their table
   * and property definitions.
   */
  private def createTables(tables: Seq[DataStoreExtendedPropertyTableDefinition])(implicit ctx: RequestContext): Future[Done] =
    // Nothing to create returns at once, without the name check.
    if (tables.isEmpty) Future.successful(Done)
    else for {
      // Any stored table already using one of the names stops the whole batch before any layer is
      // made.
      _ <- refuseIf(helpers.duplicatesExistIn(layer(Tables.extPropertyTableDefinitions), Fields.tableName, tables.map(t => (t.tableName, None)), None),
        s"An extended property table named ${tables.map(_.tableName).mkString(" or ")} already exists")
      // The new tables' layers are added to the service definition first; its cached data is then
      // cleared so later lookups see them.
      added <- client.getAdminFeatureLayer(ctx).addToDefinition(extPropertiesUtils.generateNewExtPropTableDefinitionJson(tables, ctx.itemId).toString)
      _ = failUnless(added, "The extended property tables were not created")
      _ <- clearCachedData(ctx)
      (tableRows, propRows) = extPropertiesUtils.generateExtPropertyTableDefinitions(tables)
      tableFailures <- layer(Tables.extPropertyTableDefinitions).addFeatures(tableRows)
      propFailures <- if (propRows.isEmpty) Future.successful(Seq()) else layer(Tables.extPropertyDefinitions).addFeatures(propRows)
    } yield { failUnless(tableFailures.isEmpty && propFailures.isEmpty, "Not all extended property definitions were written"); Done }

  /**
   * The layer of a table is named from the table id; its absence fails with
   * WorkflowDataStoreException.
   */
  private def adminLayerOf(table: DataStoreExtendedPropertyTableDefinition)(implicit ctx: RequestContext): Future[AdminFeatureLayer] = {
    val name = s"${Fields.tableExt}${table.tableId}"
    client.getFeatureLayerIds(ctx, Set(name)).map { ids =>
      val id = ids.getOrElse(name, -1)
      if (id < 0) throw WorkflowDataStoreException(s"Extended property table ${table.tableName} was not found")
      client.getAdminFeatureLayer(ctx, Some(id))
    }
  }

  /**
   * Brings stored tables up to the given definitions: the fields of the table's layer (for tables
   * of this item) and the stored table and property definitions.
   */
  private def updateTables(tables: Seq[DataStoreExtendedPropertyTableDefinition], hasPublishPrivilege: Boolean)(implicit ctx: RequestContext): Future[Done] =
    // Each sent table must already be stored, else InvalidArgumentException; the tables are
    // handled one after another.
    if (tables.isEmpty) Future.successful(Done)
    else extPropertyHelpers.getExtPropsByTableIds(tables.map(_.tableId).toSet, ctx).flatMap { case (storedTables, storedProps) =>
      val tableLayer = layer(Tables.extPropertyTableDefinitions)
      val propLayer = layer(Tables.extPropertyDefinitions)
      inSequence(tables.map { newTable => () =>
        val existingTable = storedTables.find(_.tableId == newTable.tableId)
          .getOrElse(throw InvalidArgumentException(s"Job extended property table '${newTable.tableName}' was not found"))
        val existingProps = storedProps.filter(_.tableId == newTable.tableId)
        val newProps = newTable.extendedPropertyDefinitions
        val added = extPropertiesUtils.getAddedProperties(existingProps, newProps)
        val deleted = extPropertiesUtils.getDeletedProperties(existingProps, newProps)
        val fieldUpdates = extPropertiesUtils.getPropertiesForUpdateDefinition(existingProps, newProps)
        // A table carrying an item id belongs to another item: its layer is never altered here,
        // only its stored definitions.
        val isExternal = extPropertiesUtils.hasValue(existingTable.itemId)
        val changesLayer = !isExternal && (added.nonEmpty || deleted.nonEmpty || fieldUpdates.nonEmpty)
        // The publish privilege is needed when this item's layer changes, or when an external
        // table gains or loses properties; e.g. an external table with one added property and no
        // privilege fails before anything is written.
        if ((changesLayer || (isExternal && (added.nonEmpty || deleted.nonEmpty))) && !hasPublishPrivilege)
          throw InsufficientPrivilegesException("User must have the Publish Hosted Feature Layers privilege in order to create or update Extended Properties")
        // Properties present in both the stored and new definitions whose definition changed, with
        // the valid updates applied.
        val changedProps = newProps.flatMap(p => existingProps.find(_.propertyName == p.propertyName)
          .filter(e => extPropertiesUtils.isPropertyDefinitionChanged(existingTable, e, p))
          .map(e => extPropertiesUtils.applyValidUpdates(existingTable, e, p)))
        for {
          // Layer edits come first: adds, deletes, then field updates, and the cached data is
          // cleared before the result is checked.
          _ <- if (!changesLayer) Future.successful(Done) else for {
            admin <- adminLayerOf(existingTable)
            a <- if (added.isEmpty) Future.successful(true) else admin.addToDefinition(extPropertiesUtils.getInputJson(EditType.Add, added).toString)
            d <- if (deleted.isEmpty) Future.successful(true) else admin.deleteFromDefinition(extPropertiesUtils.getInputJson(EditType.Delete, deleted).toString)
            u <- if (fieldUpdates.isEmpty) Future.successful(true) else admin.updateDefinition(extPropertiesUtils.getInputJson(EditType.Update, fieldUpdates).toString)
            _ <- clearCachedData(ctx)
          } yield failUnless(a && d && u, s"Extended property table ${existingTable.tableName} was not updated")
          // The table's row is rewritten only when its definition changed; a missing row is passed
          // over.
          _ <- if (!extPropertiesUtils.isTableDefinitionChanged(existingTable, newTable)) Future.successful(true)
               else tableLayer.getOidForFeature(whereEq(Fields.tableId, existingTable.tableId)).flatMap {
                 case Some(oid) => tableLayer.updateFeature(oid, extPropertiesUtils.applyValidUpdates(existingTable, newTable).asExtendedPropertyTableDefinitionDescription())
                 case None => Future.successful(false)
               }
          // Stored property rows follow the layer: removed ones deleted by name, new ones added
          // under the stored table id.
          _ <- if (deleted.isEmpty) Future.successful(true)
               else propLayer.deleteFeaturesByQuery(and(whereEq(Fields.tableId, existingTable.tableId), getWhere(Fields.propertyName, deleted.map(_.propertyName))))
          _ <- if (added.isEmpty) Future.successful(Seq()) else propLayer.addFeatures(added.map(_.copy(tableId = existingTable.tableId)))
          // Changed properties are written one at a time; one without a row is passed over.
          _ <- inSequence(changedProps.map(p => () =>
                 propLayer.getOidForFeature(and(whereEq(Fields.tableId, existingTable.tableId), whereEq(Fields.propertyName, p.propertyName))).flatMap {
                   case Some(oid) => propLayer.updateFeature(oid, p)
                   case None => Future.successful(false)
                 }))
        } yield Done
      }).map(_ => Done)
    }

  // Runs the futures one after another, in order
  private def inSequence[T](fs: Seq[() => Future[T]]): Future[Seq[T]] =
    // Each thunk is called only after the previous future succeeds, so results keep the input
    // order and the first failure stops the rest.
    fs.foldLeft(Future.successful(Vector.empty[T])) { (acc, f) => acc.flatMap(done => f().map(done :+ _)) }

  /**
   * Replaces the template's table associations: all are deleted, then the given rows added.
   */
  private def writeXrefs(jobTemplateId: String, rows: Seq[JobTemplatesToExtPropsXref])(implicit ctx: RequestContext): Future[Done] = {
    val l = layer(Tables.jobTemplatesToExtPropertyTableDefXref)
    for {
      _ <- l.deleteFeaturesByQuery(whereEq(Fields.jobTemplateId, jobTemplateId))
      failures <- if (rows.isEmpty) Future.successful(Seq()) else l.addFeatures(rows)
    } yield { failUnless(failures.isEmpty, s"The extended property tables of job template $jobTemplateId were not all associated"); Done }
  }

  /**
   * Stores a new job template, creating its new extended-property tables, updating the existing
   * tables it changes and associating it with all of its tables. Returns the template's id.
   */
  def createJobTemplates(template: DataStoreJobTemplate, checkIdIsUnique: Boolean)(implicit ctx: RequestContext): Future[String] = {
    // Of the three groups only new tables and tables to add or update are used here.
    val l = layer(Tables.jobTemplates)
    val (newTables, _, addAndUpdateTables) = extPropertiesUtils.groupDSTableDefinitionsByUpdateType(template.extendedPropertyTableDefinitions.getOrElse(Seq()))
    for {
      // Id check (when asked) and name check run before any table is touched.
      _ <- if (checkIdIsUnique) refuseIf(helpers.duplicatesExist(l, Fields.jobTemplateId, template.jobTemplateId, None: Option[Long]),
             s"Job template id ${template.jobTemplateId} already exists") else Future.unit
      _ <- checkJobTemplateName(l, template)
      // Tables are created and updated before the association rows, and those before the template
      // row, so a failure leaves no template pointing at missing tables.
      _ <- createTables(newTables)
      // Creating a template passes the publish privilege as granted.
      _ <- updateTables(addAndUpdateTables, hasPublishPrivilege = true)
      _ <- writeXrefs(template.jobTemplateId, xrefRows(template))
      added <- l.addFeature(template)
      _ = failUnless(added, s"Job template ${template.jobTemplateName} was not created")
      // Dropped only after the row is added.
      _ <- cache.remove(s"${ctx.itemId}_jobTemplates")
    } yield template.jobTemplateId
  }

  /**
   * Updates the fields of the stored template that the request named (includeFieldNames holds the
   * request's top-level keys). Sent table definitions replace the template's tables: new tables
   * are created, existing ones updated, and the template is associated with exactly those tables.
   * Creating or altering a table's layer needs the publish privilege.
   */
  def updateJobTemplates(jobTemplateId: String, template: DataStoreJobTemplate, hasPublishPrivilege: Boolean,
                         includeFieldNames: Set[String])(implicit ctx: RequestContext): Future[Boolean] = {
    val l = layer(Tables.jobTemplates)
    val tablesSent = includeFieldNames.contains("extendedPropertyTableDefinitions")
    // Turns the request's keys into stored column names: defaultPriorityName maps to
    // default_priority_rank, others to their snake-case form, and the id key is removed so an
    // update never changes the id.
    val storedKeys = includeFieldNames.map {
      case "defaultPriorityName" => "default_priority_rank"
      case k => WorkflowCustomNaming.toSnakeCase(k)
    } - WorkflowCustomNaming.toSnakeCase("jobTemplateId")
    for {
      existing <- getJobTemplate(jobTemplateId, ctx)
      merged = {
        // Sent fields named by the request override the stored ones; others keep their stored
        // values.
        val sent = Json.toJson(template.copy(jobTemplateId = jobTemplateId)).as[JsObject]
        val json = Json.toJson(existing).as[JsObject] ++ JsObject(sent.fields.filter(f => storedKeys.contains(f._1)))
        // The merged JSON must still validate as a template; tables are taken from the request
        // only when it sent them.
        json.validate[DataStoreJobTemplate].handleJsError.copy(
          extendedPropertyTableDefinitions = if (tablesSent) template.extendedPropertyTableDefinitions else existing.extendedPropertyTableDefinitions)
      }
      _ <- checkJobTemplateName(l, merged)
      _ <- if (!tablesSent) Future.successful(Done) else {
        // Sent tables are regrouped; the middle group is not used here.
        val (newTables, _, updateTablesSent) = extPropertiesUtils.groupDSTableDefinitionsByUpdateType(merged.extendedPropertyTableDefinitions.getOrElse(Seq()))
        // tables sent without flags that the template already has are updates, not new tables
        val existingIds = existing.extendedPropertyTableDefinitions.getOrElse(Seq()).map(t => t.tableName -> t.tableId).toMap
        // A table sent as new whose name the template already has is treated as an update of that
        // table, not a second table.
        val (updatesOfOwn, reallyNew) = newTables.partition(t => existingIds.contains(t.tableName))
        // Such tables take the stored table id, on the table and on each of its properties.
        val own = updatesOfOwn.map(t => t.copy(tableId = existingIds(t.tableName), extendedPropertyDefinitions = t.extendedPropertyDefinitions.map(_.copy(tableId = existingIds(t.tableName)))))
        // Only tables that are truly new need the privilege at this point; updates are checked
        // inside updateTables.
        if (reallyNew.nonEmpty && !hasPublishPrivilege)
          throw InsufficientPrivilegesException("User must have the Publish Hosted Feature Layers privilege in order to create or update Extended Properties")
        // The association rows use the corrected ids for the template's own tables.
        val finalTables = merged.extendedPropertyTableDefinitions.getOrElse(Seq()).map(t => own.find(_.tableName == t.tableName).getOrElse(t))
        for {
          _ <- createTables(reallyNew)
          _ <- updateTables(own ++ updateTablesSent, hasPublishPrivilege)
          _ <- writeXrefs(jobTemplateId, xrefRows(merged.copy(extendedPropertyTableDefinitions = Some(finalTables))))
        } yield Done
      }
      // The row is looked up after the table work; a missing template fails here.
      oid <- l.getOidForFeature(whereEq(Fields.jobTemplateId, jobTemplateId))
      updated <- l.updateFeature(oid.getOrElse(throw MissingConfigItemException(s"Job template $jobTemplateId was not found")), merged)
    } yield updated
  }

  /** Deletes the template with its table associations and share rows; false when it was not found */
  def deleteJobTemplate(jobTemplateId: String)(implicit ctx: RequestContext): Future[Boolean] =
    // Associations and share rows are removed only when the template row existed.
    for {
      found <- layer(Tables.jobTemplates).deleteFeaturesByQuery(whereEq(Fields.jobTemplateId, jobTemplateId))
      _ <- if (!found) Future.successful(false) else layer(Tables.jobTemplatesToExtPropertyTableDefXref).deleteFeaturesByQuery(whereEq(Fields.jobTemplateId, jobTemplateId))
      _ <- if (!found) Future.successful(false) else layer(Tables.shareRelationships).deleteFeaturesByQuery(shareWhere(jobTemplateId, ItemType.JobTemplate))
      // The job template cache entry is dropped even when nothing was deleted.
      _ <- cache.remove(s"${ctx.itemId}_jobTemplates")
    } yield found

  // ---------------------------------------------------------------- automations

  private def automationsWhere(jobTemplateId: String, automationIds: Seq[String]) =
    // Automations are matched by template and automation ids together.
    and(whereEq(Fields.jobTemplateId, jobTemplateId), getWhere(Fields.automationId, automationIds))

  /**
   * Every automation of one template.
   */
  def getJobTemplateAutomations(jobTemplateId: String)(implicit ctx: RequestContext): Future[Seq[DataStoreAutomation]] =
    layer(Tables.automations).queryFeatures[DataStoreAutomation](whereEq(Fields.jobTemplateId, jobTemplateId), allRows).map(_.toList)

  def getJobTemplateAutomationById(jobTemplateId: String, automationId: String)(implicit ctx: RequestContext): Future[DataStoreAutomation] =
    // The first automation with that id; none fails with MissingConfigItemException.
    getJobTemplateAutomationsById(jobTemplateId, Seq(automationId)).map(first(_, s"Automation $automationId"))

  def getJobTemplateAutomationsById(jobTemplateId: String, automationIds: Seq[String])(implicit ctx: RequestContext): Future[Seq[DataStoreAutomation]] =
    // No ids gives no automations without a query.
    if (automationIds.isEmpty) Future.successful(Seq())
    else layer(Tables.automations).queryFeatures[DataStoreAutomation](automationsWhere(jobTemplateId, automationIds), allRows).map(_.toList)

  /** Returns the automations that were not added */
  def addJobTemplateAutomations(automations: Seq[DataStoreAutomation], ctx: RequestContext): Future[Seq[DataStoreAutomation]] =
    // The result lists the automations the layer refused; an empty result means all were added.
    layer(Tables.automations)(ctx).addFeatures(automations)

  def deleteJobTemplateAutomations(jobTemplateId: String, automationIds: Seq[String])(implicit ctx: RequestContext): Future[Boolean] =
    // No ids succeeds without a query.
    if (automationIds.isEmpty) Future.successful(true)
    else layer(Tables.automations).deleteFeaturesByQuery(automationsWhere(jobTemplateId, automationIds))

  /** automation id -> new name */
  def updateJobTemplateAutomationNames(jobTemplateId: String, names: Map[String, String])(implicit ctx: RequestContext): Future[Boolean] =
    // Renames one automation at a time; the result is true only when each rename changed at least
    // one row.
    inSequence(names.toSeq.map { case (id, name) => () =>
      layer(Tables.automations).calculate(automationsWhere(jobTemplateId, Seq(id)), Map(Fields.automationName -> JsString(name))).map(_ > 0)
    }).map(_.forall(identity))
}
