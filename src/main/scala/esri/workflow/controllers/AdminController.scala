/*
 * Exposes three authorized asynchronous endpoints that provision, upgrade and delete a workflow
 * item through portal and data-store services. Creation chains portal calls and data-store calls
 * in a single Future for-comprehension, so a thrown exception or a failed Future skips every later
 * step and fails the response. Each step that touches the item's data takes a RequestContext built
 * from the caller's token and the item id. Upgrade compares the stored schema version with the
 * required one before delegating, and delete forwards straight to the portal client.
 */
package esri.workflow.controllers

import java.nio.file.Paths

import akka.Done
import com.typesafe.config.ConfigFactory
import esri.workflow.WorkflowConstants
import esri.workflow.da.{AdminDB, ConfigDB}
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.exceptions.{InsufficientPrivilegesException, PortalException, WorkflowDataStoreException}
import esri.workflow.models.da.{DataLoader, RoleGroup}
import esri.workflow.models.portal.{PortalAdminClient, UserStore}
import esri.workflow.models.rest.{GroupRoleMembership, GroupRoleMembershipChanges}
import esri.workflow.utils._
import javax.inject.Inject
import play.api.libs.json.{JsObject, Json}
import play.api.mvc.InjectedController
import play.api.{Configuration, Logger}

import scala.concurrent.{ExecutionContext, Future}

/**
 * The implicit execution context runs every Future map and flatMap in the actions below.
 */
class AdminController @Inject() (portalClient: PortalAdminClient,
                                 userStore: UserStore,
                                 privilegeUtils: PrivilegeUtils,
                                 configDB: ConfigDB,
                                 adminDB: AdminDB,
                                 dataLoader: DataLoader,
                                 schemaUpgrader: SchemaUpgrader,
                                 actionFactory: ActionFactory,
                                 schemaUtils: SchemaUtils)(implicit val ec: ExecutionContext) extends InjectedController {

  private val logger = Logger(this.getClass)

  private val schemaDescription = "The schema used for storing Workflow Manager information"
  /**
   * Passed to createService as the spatial reference of the hosted view; the extent below embeds
   * the same values.
   */
  private val spatialReference: JsObject = Json.parse("""{ "wkid": 102100, "latestWkid": 3857 }""").as[JsObject]
  private val initialExtent: JsObject = Json.parse("""{ "xmin": -22041258.62706707, "ymin": -33265068.604224768, "xmax": 22041258.62706707, "ymax": 33265068.604224768, "spatialReference": { "wkid": 102100, "latestWkid": 3857 }}""").as[JsObject]
  private val adminGroupName = "Workflow Manager Admin"
  private val adminGroupDescription = Some("The default group created for administrators of ArcGIS Workflow Manager")
  private val tags = Seq("Workflow Manager", "Workflow")
  private val adminRoleName = "Workflow Administrator"
  /**
   * Every entry must appear in the current user's privileges before createWorkflowItem provisions
   * anything.
   */
  private val requiredPrivileges = Set("portal:publisher:publishFeatures",
    "portal:user:createGroup",
    "portal:user:createItem",
    "portal:user:shareGroupToOrg",
    "portal:user:shareToGroup",
    "portal:user:viewOrgGroups",
    "portal:user:viewOrgItems",
    "portal:user:viewOrgUsers")
  /**
   * Accepted by upgradeWorkflowItem in place of the workflow advanced administrator privilege.
   */
  private val upgradeRequiredPrivilege = "portal:admin:updateItems"

  /**
   * The portal item is created before any schema work because its id names the schema and view and
   * forms the RequestContext used for every later data-store call.
   */
  def createWorkflowItem(itemName: String, qToken: Option[String]) = actionFactory.AuthorizedActionNoItem(qToken).async { request =>
    implicit val token: String = request.orgInfo.token
    for {
      user <- {
        logger.debug("Getting current user information")
        // A missing user becomes an exception inside map, which fails the Future and stops the
        // chain.
        userStore.getCurrentUser(token).map(_.getOrElse(throw WorkflowDataStoreException("Unable to retrieve current user information")))
      }
      _ = {
        logger.debug(s"Validating that ${user.username} has sufficient privileges to execute post installation")

        // Set difference leaves only the unmet privileges; a user lacking createGroup and
        // viewOrgUsers yields both names, joined by commas in the error.
        val unmetPrivileges = requiredPrivileges.diff(user.privileges.toSet)
        if (unmetPrivileges.nonEmpty)
          throw PortalException(s"Insufficient privileges in order to run Workflow Manager post installation. Missing Privileges: ${unmetPrivileges.mkString(", ")}")
      }
      itemId <- portalClient.createWorkflowItem(user.username, itemName, None, tags)
      ctx = RequestContext(token, itemId)
      // The cache is cleared here and again after the views exist, so later configDB reads for
      // this context fetch fresh data.
      _ <- configDB.clearCachedData(ctx)

      // For item id "abc", the schema is named schemaBaseName followed by "_abc"; the view name
      // follows the same pattern.
      schemaName = WorkflowConstants.schemaBaseName + "_" + itemId
      viewName = WorkflowConstants.locationsViewBaseName + "_" + itemId

      _ = logger.debug(s"Creating workflow schema for item $schemaName")

      schemaItemId <- portalClient.createSchema(user.username, schemaName, schemaDescription, tags)
        .map(_.getOrElse(throw WorkflowDataStoreException("Failed to create schema")))

      _ = logger.debug("Creating workflow database views")

      // Reads views.conf from the classpath under the schema folder and hands it to createViews as
      // a Play Configuration.
      config = ConfigFactory.parseResources(Paths.get(WorkflowConstants.CreateItem.schemaFolder, "views.conf").toString)
      createdViews <- adminDB.createViews(ctx, Configuration(config))

      _ = if (!createdViews)
        throw WorkflowDataStoreException("Failed to create schema views")

      _ <- configDB.clearCachedData(ctx)

      _ = logger.debug(s"Creating workflow administrator portal group $adminGroupName")

      // The item name is appended, so item "Projects" gets the group "Workflow Manager Admin
      // Projects".
      groupId <- userStore.createGroup(s"$adminGroupName $itemName", user.username, adminGroupDescription, tags, token)
        .map(_.getOrElse(throw PortalException("Unable to create group")))

      _ = logger.debug(s"Created or found group $groupId")
      _ = logger.debug("Loading data to workflow schema")

      dataLoaded <- dataLoader.loadData(ctx)

      _ = if (!dataLoaded)
        throw WorkflowDataStoreException("Not all data was loaded")

      // The group is read after the data load, and the admin role is added only when it is not
      // already listed.
      group <- configDB.getGroup(groupId)(ctx)

      groupUpdated <- {
        if (!group.roles.contains(adminRoleName)) {
          logger.debug(s"Adding group $adminGroupName ($groupId) to $adminRoleName role")
          configDB.updateGroup(groupId, GroupRoleMembershipChanges(GroupRoleMembership(Seq(adminRoleName))))(ctx, RoleGroup.RoleGroupIndexable)
        }
        else {
          logger.trace("Group already exists in role")
          Future.successful(true)
        }
      }

      // A failed role update is only logged; provisioning continues.
      _ = if (!groupUpdated)
        logger.warn(s"Unable to update role group membership to add $adminRoleName to $adminGroupName")

      _ = logger.debug(s"Creating hosted feature layer view $viewName")

      // The hosted view receives the admin group id together with the extent and spatial reference
      // defined above.
      featureLayerViewItemId <- portalClient.createService(user.username, viewName, initialExtent, spatialReference, groupId, tags)

      layersAdded <- adminDB.addLayersToView(ctx, WorkflowConstants.Layers.layerNameMap)

      _ = if (!layersAdded)
        throw WorkflowDataStoreException("Unable to add location sub-layers to feature layer view")

      _ = logger.debug("Updating workflow item text")

      // The item text records the schema, view and group ids, and the item is then shared with
      // that group.
      _ <- portalClient.setWorkflowItemText(user.username, itemId, schemaItemId, featureLayerViewItemId, groupId)
      _ <- portalClient.shareWorkflowItem(user.username, itemId, groupId)

      _ = logger.debug("Apply delete protection to items")

      // Each recover turns any protection failure into Done, so none of the three protect calls
      // can fail the request.
      _ <- portalClient.protectItem(user.username, itemId).recover {
        case _ =>
          //Eat delete protection errors
          Done
      }
      _ <- portalClient.protectItem(user.username, schemaItemId).recover {
        case _ =>
          //Eat delete protection errors
          Done
      }
      _ <- portalClient.protectItem(user.username, featureLayerViewItemId).recover {
        case _ =>
          //Eat delete protection errors
          Done
      }
    }
    yield {
      Ok(Json.obj("success" -> true, "itemId" -> itemId))
    }
  }

  /**
   * Either the workflow advanced admin privilege or the portal update-items privilege is enough to
   * upgrade.
   */
  def upgradeWorkflowItem(itemId: String, qToken: Option[String]) = actionFactory.AuthorizedActionNoItem(qToken).async { request =>
    implicit val ctx: RequestContext = RequestContext(request.orgInfo.token, itemId)

    for {
      user <- userStore.getCurrentUser(request.orgInfo.token).map(_.getOrElse(throw WorkflowDataStoreException("Unable to retrieve current user information")))
      isAdmin <- privilegeUtils.checkPrivilegesNoView(ctx, Seq(WorkflowConstants.Privileges.AdminAdvanced))
      isPortalAdmin = user.privileges.contains(upgradeRequiredPrivilege)
      _ = if (!isAdmin && !isPortalAdmin)
            throw InsufficientPrivilegesException("User must have the Workflow Advanced Administrator privilege or the Portal Admin Update Content privilege to upgrade items")
      _ = logger.debug(s"Upgrading item $itemId")
      newSchemaSeq = WorkflowConstants.requiredSchema
      // mkString joins the required schema parts with dots, so parts 2, 1 and 0 become "2.1.0".
      newSchemaVersion = newSchemaSeq.mkString(".")
      existingSchemaVersion <- configDB.getSchemaVersion
      existingSchemaSeq = schemaUtils.parseSchemaString(existingSchemaVersion)
      // When the stored version is reported newer, nothing is changed and success is true; equal
      // or older versions go to upgradeSchema.
      success <- if (schemaUtils.isSchemaNewer(existingSchemaSeq, newSchemaSeq)) {
                   logger.warn(s"Schema $newSchemaVersion is older than existing schema version $existingSchemaVersion")
                   Future.successful(true)
                 } else {
                  schemaUpgrader.upgradeSchema(newSchemaVersion, ctx)
                 }
    }
    yield {
      // success carries the upgrader's result, or true when the upgrade was skipped.
      Ok(Json.obj("success" -> success))
    }
  }

  /**
   * The value from deleteWorkflowItem is discarded; the response reports success whenever its
   * Future completes, and a failed Future fails the request.
   */
  def deleteWorkflowItem(itemId: String, qToken: Option[String]) = actionFactory.AuthorizedActionNoItem(qToken).async { request =>
    for {
      _ <- {
        logger.debug(s"Deleting workflow item $itemId")
        portalClient.deleteWorkflowItem(itemId, request.orgInfo.token)
      }
    }
    yield {
      Ok(Json.obj("success" -> true))
    }
  }
}
