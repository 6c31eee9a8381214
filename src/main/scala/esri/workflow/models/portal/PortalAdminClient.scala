package esri.workflow.models.portal

import java.nio.file.Paths

import akka.Done
import akka.actor.ActorRef
import akka.pattern.ask
import akka.util.Timeout
import com.google.inject.ImplementedBy
import esri.workflow.WorkflowConstants.{CreateItem, workflowItemType}
import esri.workflow.exceptions.PortalException
import esri.workflow.models.portal.PortalJobChecker.CheckJobStatus
import esri.workflow.utils.JsonHelpers._
import esri.workflow.utils.arcgisClient.ArcGISClient
import esri.workflow.utils.PortalTokenHelper
import play.api.{Environment, Logger}
import play.api.cache.AsyncCacheApi
import play.api.libs.json.{JsArray, JsObject, Json}

import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}

/**
 * Guice binds this trait to PortalAdminClientImpl unless a module overrides it.
 */
@ImplementedBy(classOf[PortalAdminClientImpl])
trait PortalAdminClient {
  protected val ws: ArcGISClient
  protected val cache: AsyncCacheApi
  protected val contentClient: PortalContentClient
  protected val portalUrlProvider: PortalUrlProvider
  protected val portalTokenHelper: PortalTokenHelper
  protected val portalJobChecker: ActorRef
  protected val env: Environment
  protected implicit val ec: ExecutionContext
  private implicit val logger: Logger = Logger(this.getClass)

  /**
   * Creates an item in the portal to store workflow metadata.
   *
   * @param owner Portal user that owns the item
   * @param itemName Name of the item
   * @param description Description of the item
   * @param tags Item tags
   * @param token Agol/Portal user token
   *
   * @return Id of the workflow item
   * @throws esri.workflow.exceptions.PortalException Unable to create item
   */
  def createWorkflowItem(owner: String,
                         itemName: String,
                         description: Option[String],
                         tags: Seq[String])(implicit
                         token: String,
                        ): Future[String] = {

    contentClient.addWorkflowItem(owner, itemName, description, tags, token).map { maybeItemId =>
      maybeItemId.getOrElse {
        // Item was not created
        throw PortalException("Unable to create workflow item")
      }
    }
  }

  def deleteWorkflowItem(itemId: String,
                         token: String,
                        ): Future[Done] = {
    for {
      // Get details for the item
      item <- contentClient.getItem(itemId, token)

      // Ensure that the item is valid
      isWorkflowItem = item.`type`.getOrElse("").equalsIgnoreCase(workflowItemType)
      _ = if (!isWorkflowItem) throw PortalException("Not a workflow item")

      // Get Workflow Item Data
      workflowItemData <- contentClient.getWorkflowItemData(itemId, token)

      // Unprotect items so that they can be deleted
      _ <- unprotectItem(item.owner, itemId, token)
      _ <- workflowItemData.workflowLocations.map { locations =>
        unprotectItem(item.owner, locations.itemId, token)
      }.getOrElse(Future.successful(Done))
      schemaId = workflowItemData.workflowSchema.itemId
      _ <- unprotectItem(item.owner, schemaId, token)

      // The schema is left out here on purpose and deleted in its own call below.
      itemsToDelete = Seq(itemId) ++ workflowItemData.workflowLocations.map(_.itemId)
      results <- contentClient.deleteItems(item.owner, itemsToDelete, token)

      // Relies on deleteItems returning results in the same order as itemsToDelete, so the head is
      // the workflow item itself. With no locations item there is only one result, head and last
      // are the same, and this check alone decides.
      _ = if (!results.head.success) throw PortalException("Unable to delete workflow item")
      // With a locations item, last is the locations result. The workflow item is already gone at
      // this point, so the leftovers are logged for manual cleanup before failing.
      _ = if (!results.last.success) {
        // The schema and locations will be orphaned
        logger.error(s"Deleted workflow item ${ itemId }, but failed to delete the workflow schema and locations.")
        logger.error(s"Workflow schema (itemId=${ schemaId }) and workflow locations (itemId=${ workflowItemData.workflowLocations.get.itemId }) will need to be deleted manually.")
        throw PortalException("Unable to delete workflow item")
      }

      // Delete the schema in a separate call
      _ <- contentClient.deleteItem(item.owner, schemaId, token).recover{
        case e: Throwable =>
          logger.error(s"Unable to delete workflow schema ${ schemaId }: ${ e.toString }")
          logger.error(s"Workflow schema (itemId=${ schemaId }) will need to be deleted manually.")
          throw PortalException("Unable to delete workflow item")
      }
    } yield Done
  }

  def setWorkflowItemText(owner: String,
                          itemId: String,
                          schemaItemId: String,
                          featureLayerViewItemId: String,
                          groupId: String)(implicit
                          token: String): Future[Done] = {
    // The workflow item's text is the JSON form of WorkflowItemData, with the view stored as its
    // locations item. deleteWorkflowItem later reads this same data back.
    val itemData = WorkflowItemData(groupId, ItemData(schemaItemId), Option(ItemData(featureLayerViewItemId)))
    val properties = Map(
      "text" -> Seq(Json.toJson(itemData).toString)
    )

    contentClient.updateItemInfo(owner, itemId, properties, token).map { _ =>
      Done
    }
  }

  def shareWorkflowItem(owner: String,
                        itemId: String,
                        groupId: String)(implicit
                        token: String,
                       ): Future[Done] = {
    // Per-group share results are discarded, so this completes with Done even if sharing was
    // refused.
    contentClient.shareItemWithGroups(owner, itemId, Seq(groupId), token).map { results =>
      Done
    }
  }

  def protectItem(owner: String,
                  itemId: String)(implicit
                  token: String): Future[Done] = {
    contentClient.protectItem(owner, itemId, token).map{ result =>
      Done
    }
  }

  private def unprotectItem(owner: String,
                            itemId: String,
                            token: String): Future[Done] = {
    contentClient.unprotectItem(owner, itemId, token).map{ result =>
      Done
    }
  }

  /**
   *
   * @param owner Portal user that owns the schema items
   * @param schemaName Name of the Workflow Manager Schema feature service
   *
   * @return Item id of the schema feature service, if it is available
   */
  def createSchema(
    owner: String,
    schemaName: String,
    description: String,
    tags: Seq[String])(implicit
    token: String): Future[Option[String]] = {

    // Check to see if the schema file geodatabase has already been uploaded
    val name = "wmx_schema.gdb.zip"
    for {
      existingItemId <- contentClient.getItemId(s"""$name AND type:"File Geodatabase"""", token)

      // An already uploaded geodatabase is reused. Only a missing one is read from the application
      // resources and uploaded.
      maybeItemId <- existingItemId.map { t =>
        logger.debug(s"Schema geodatabase item already exists")
        Future.successful(Option(t))
      }.getOrElse {
        // Get the filepath to the schema file geodatabase located in the application resources
        val filename = Paths.get(CreateItem.schemaFolder, name).toString
        logger.trace(s"Trying to get schema file geodatabase at $filename")
        val maybeUri = env.resource(filename)
        // A missing resource throws inside the flatMap, so it surfaces as a failed future, not as
        // a synchronous exception.
        val path = Paths.get(maybeUri.getOrElse {
          throw PortalException(s"Unable to find schema file geodatabase at $filename")
        }.toURI)
        val itemPath = path.toAbsolutePath.toString
        logger.trace(s"Found schema file geodatabase at $path")

        // Upload the Workflow Manager Schema File Geodatabase
        contentClient.addItem(owner, schemaName, itemPath, description, tags, token)
      }
      fgdbItemId = maybeItemId.getOrElse {
        throw PortalException("Unable to create Workflow Manager schema")
      }

      // Check to see if the schema feature service has already been created
      existingServiceItemId <- contentClient.getItemId(s"""title:"$schemaName" AND type:"Feature Service"""", token)

      // When the feature service already exists it is returned without publishing or retagging.
      // The geodatabase item is still deleted at the end either way.
      publishedItemId <- if (existingServiceItemId.isDefined) {
        logger.debug(s"Schema feature layer already exists")
        Future.successful(existingServiceItemId)
      }
      else {
        // Publish feature service to host the Workflow Manager Schema table
        publishItem(owner, schemaName, description, fgdbItemId, token) flatMap { maybePublishedItemId =>
          maybePublishedItemId.map{ itemId =>
            // Update the item with the correct name and tags
            contentClient.updateItemInfo(owner, itemId, Map(
              "title" -> Seq(schemaName),
              "tags" -> Seq(tags.mkString(","))
            ), token).map{ updated =>
              // A service that was published but could not be retitled or retagged yields None, so
              // the caller sees it as not available.
              if (updated) Some(itemId)
              else None
            }
          }.getOrElse {
            // The feature service was not published
            Future.successful(None)
          }
        }
      }

      // Cleanup by deleting the workflow manager schema file geodatabase
      _ <- contentClient.deleteItem(owner, fgdbItemId, token)
    } yield publishedItemId
  }

  private def publishItem(owner: String,
                          schemaName: String,
                          description: String,
                          gdbItemId: String,
                          token: String,
                         ): Future[Option[String]] = {

    // Specify a long timeout value
    implicit val timeout: Timeout = Timeout(10.minutes)

    val publishParameters = Json.obj(
      "hasStaticData" -> true,
      "name" -> schemaName,
      "description" -> description,
      "maxRecordCount" -> 2000,
      "layerInfo" -> Json.obj("capabilities" -> "Create,Delete,Query,Update,Editing")
    )

    // Prepare the form data
    val src = Map(
      "itemid" -> Seq(gdbItemId),
      "fileType" -> Seq("fileGeodatabase"),
      "publishParameters" -> Seq(publishParameters.toString),
      "token" -> Seq(token),
      "f" -> Seq("json")
    )

    // Publish the feature service
    for {
      portalUrl <- portalUrlProvider.getPortalUrl
      partialUrl = s"$portalUrl/sharing/rest/content/users/$owner"
      url = s"$partialUrl/publish"
      _ = logger.debug(s"Publishing workflow schema feature service - $url")
      _ = logger.trace(s"Schema publish parameters = $publishParameters")

      ws <- ws.url(url)
      serverKey = portalTokenHelper.getPortalSecretKey
      result <- ws.withHttpHeaders("serverKey" -> serverKey).post(src)

      json = result.json.getCheckedJson(logger).checkSuccess

      services = (json \ "services").as[JsArray].value
      // Exactly one service is expected from publishing a single geodatabase. Any other count
      // fails the future.
      _ = if (services.size != 1) throw PortalException("Unexpected number of services created")

      // Service-level success is checked before its serviceItemId and jobId are read.
      serviceItemId = (services.head.getCheckedJson(logger).checkSuccess
        \ "serviceItemId").validate[String].handleJsError
      jobId = (services.head \ "jobId").validate[String].handleJsError

      jobResult <- portalJobChecker ? CheckJobStatus(owner, serviceItemId, jobId, token)
    } yield {
      // Assumes the job checker replies with a Boolean. Any other reply fails the future with a
      // ClassCastException.
      val success = jobResult.asInstanceOf[Boolean]
      logger.trace(s"Publishing job result is $success")
      if (success) Some(serviceItemId) else None
    }
  }

  /**
   *
   * @param owner Portal user that owns the view
   * @param viewName Name of the feature layer view
   * @param initialExtent Initial extent of the view
   * @param spatialReference Spatial reference of the view
   * @param groupId Group to share the view with
   * @param tags Item tags
   * @param token Agol/Portal user token
   * @return Item id of the view
   */
  def createService(owner: String,
                    viewName: String,
                    initialExtent: JsObject,
                    spatialReference: JsObject,
                    groupId: String,
                    tags: Seq[String])(implicit
                    token: String): Future[String] = {

    val createParameters = Json.obj(
      "name" -> viewName,
      "isView" -> true,
      "sourceSchemaChangesAllowed" -> true,
      "isUpdatableView" -> false,
      "initialExtent" -> initialExtent,
      "spatialReference" -> spatialReference,
      "capabilities" -> "Query"
    )

    // Create the view service if it does not already exist
    val existingItemId = contentClient.getItemId(s"""$viewName AND type:"Feature Service"""", token)

    // An existing view is returned as is, with no title, tag or share update.
    existingItemId.flatMap { maybeItemId =>
      maybeItemId.map { x =>
        logger.trace(s"Service $viewName already exists")
        Future.successful(x)
      }.getOrElse {
        for {
          portalUrl <- portalUrlProvider.getPortalUrl
          serverKey = portalTokenHelper.getPortalSecretKey
          url = s"$portalUrl/sharing/rest/content/users/$owner/createService"

          data = Map(
            "f" -> Seq("json"),
            "token" -> Seq(token),
            "isView" -> Seq("true"),
            "createParameters" -> Seq(createParameters.toString),
            "outputType" -> Seq("featureService")
          )

          // The token is removed from the logged form data.
          _ = logger.trace(s"Creating service $viewName @ $url. Data = ${data - "token"}")
          client <- ws.url(url)
          result <- client.withHttpHeaders("serverKey" -> serverKey).post(data)

          // Get the item id of the new view
          json = result.json.getCheckedJson(logger)
          // A response without an itemId means the view was not created, so the future fails.
          itemId = (json \ "itemId").validate[String].getOrElse {
            throw PortalException("Unable to create location feature layer view")
          }
          _ = logger.trace(s"Updating item for newly created service $viewName")

          updateResult <- contentClient.updateItemInfo(owner, itemId, Map(
            "title" -> Seq(viewName),
            "tags" -> Seq(tags.mkString(","))
          ), token)
          // A failed title or tag update is only logged. The view is still returned.
          _ = if (!updateResult) {
            logger.warn(s"Unable to update location feature layer view item $itemId")
          }
          _ = logger.trace(s"Sharing view $viewName ($itemId) with $groupId")

          shareResult <- contentClient.shareItemWithGroups(owner, itemId, Seq(groupId), token)
        } yield {
          // A failed share is only logged. The new itemId is still returned, so callers get a view
          // that may not be shared with the group.
          if (!shareResult) {
            logger.warn(s"Unable to share location feature layer view item $itemId")
          }
          itemId
        }
      }
    }
  }
}
