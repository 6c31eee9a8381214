/*
 * Turns a Survey123 webhook submission into one job created from the job template named in the
 * route. The request passes token authorization, a job-create privilege check and a user-level
 * restriction, and only then has its body parsed as JSON. The handler then requires an advanced
 * license and an "addData" event, checks template access and loads the template. It then tries to
 * link the new job to the submitted survey record through a matching extended property table,
 * falling back to empty overrides. The created job is returned as JSON.
 */
package esri.workflow.controllers

import akka.stream.Materializer
import esri.workflow.WorkflowConstants.Privileges.JobCreate
import esri.workflow.da.Database
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.exceptions.{InvalidArgumentException, MissingConfigItemException, WorkflowNotLicensedException}
import esri.workflow.models.JobCreator
import esri.workflow.models.SharingManager
import esri.workflow.models.da.DataStoreExtendedPropertyTableDefinition
import esri.workflow.models.da.ItemType
import esri.workflow.models.portal.UserLevel
import esri.workflow.models.rest._
import esri.workflow.utils.JsonHelpers.CustomBodyParser
import esri.workflow.utils.{ActionFactory, LicensingUtils}
import javax.inject.Inject
import play.api.Logger
import play.api.libs.json.{JsObject, JsValue, Json}
import play.api.mvc.InjectedController
import scala.concurrent.ExecutionContext

class WebhookController @Inject()(db: Database,
                                  actionFactory: ActionFactory,
                                  sharingManager: SharingManager,
                                  jobCreator: JobCreator,
                                  licensingUtils: LicensingUtils)
                                 (implicit val ec: ExecutionContext, val mat: Materializer) extends InjectedController {
  private val logger = Logger(this.getClass)
  private val configDB = db.configDB

  def executeSurvey123Hook(jobTemplateId: String, itemId: String, qToken: Option[String]) =
    // The token comes from qToken or the body path portalInfo/token, the same field that
    // withoutToken strips before logging.
    actionFactory.AuthorizedActionJsonBodyToken(qToken, itemId, Seq("portalInfo", "token")).
      andThen(actionFactory.PrivilegedAction(Seq(JobCreate))).
      andThen(actionFactory.RestrictedUTAction(UserLevel.Level11)).
      async(parse.customJsonParser) { request =>
        // Thrown synchronously inside the action, so an unlicensed server fails before the body is
        // logged or inspected.
        if (!licensingUtils.hasAdvancedLicense) {
          throw WorkflowNotLicensedException("Webhooks require an ArcGIS Workflow Manager Server Advanced role")
        }

        logger.debug(s"Received webhook message. Creating job from template $jobTemplateId.")
        logger.trace(s"Webhook headers = ${request.headers.toMap}")
        // Only the token-stripped copy is logged, and only at trace level.
        logger.trace(s"Webhook body = ${Json.prettyPrint(withoutToken(request.body))}")

        val eventType = (request.body \ "eventType").asOpt[String]
        // A missing eventType gives None, which never contains "addData", so it is rejected the
        // same way as any other event type.
        if (!eventType.contains("addData")) {
          throw InvalidArgumentException("Only AddData requests are supported")
        }

        val surveyGuid = (request.body \ "feature" \ "result" \ "globalId").asOpt[String]
        val surveyItemId = (request.body \ "surveyInfo" \ "formItemId").asOpt[String]

        val ctx = new RequestContext(request.orgInfo.token, itemId)
        for {
          isAllowed <- sharingManager.validateAccess(ItemType.JobTemplate, jobTemplateId, request.orgInfo.user)(ctx)
          // A denied template is reported as not found, so callers cannot tell it apart from one
          // that does not exist.
          _ = if (!isAllowed) {
            throw MissingConfigItemException(s"Job template $jobTemplateId was not found")
          }

          jobTemplate <- configDB.getJobTemplate(jobTemplateId)(ctx)

          // Linking needs both the record globalId and the form item id; without either, the job
          // is still created, just unlinked.
          maybeOverrides = (surveyGuid, surveyItemId) match {
            case (Some(g), Some(iid)) =>
              logger.debug(s"Survey123 response globalId is $surveyGuid. Form item id is $surveyItemId")

              // look up the table definition for this particular Survey.
              // The related field key is used to set the unique field value
              val tableDefinition = for {
                seq <- jobTemplate.extendedPropertyTableDefinitions
                // Takes the first definition bound to this form item, treating a missing portal
                // type as Current.
                t <- seq.find(t => t.itemId.contains(iid) && t.portalType.getOrElse(PortalType.Current) == PortalType.Current)
              } yield t

              tableDefinition.flatMap(buildUniqueFieldValue(_, g)).
                orElse {
                  logger.info("Unable to link newly created job to extended property record. " +
                    s"Ensure job template has a Survey123 extended property configured for form $iid")
                  None
                }
            case _ =>
              logger.info("Unable to link newly created job to extended property record. Ensure that" +
                " survey info and submitted record options are enabled")
              None
          }

          overrides = maybeOverrides.getOrElse(Json.obj())
          _ = logger.debug(s"Webhook creating job from ${jobTemplate.jobTemplateId} with overrides $overrides")

          // The count 1 means each webhook call creates exactly one job.
          result <- jobCreator.createJobs(jobTemplate, 1, overrides, request.orgInfo)(ctx)
        } yield Ok(Json.toJson(result))
      }

  // Removes the portal token carried in the webhook body so it is not written to the log
  private def withoutToken(body: JsValue): JsValue = body match {
    case o: JsObject =>
      (o \ "portalInfo").asOpt[JsObject].fold(o)(portalInfo => o + ("portalInfo" -> (portalInfo - "token")))
    case other => other
  }

  private def buildUniqueFieldValue(tableDefinition: DataStoreExtendedPropertyTableDefinition, value: String): Option[JsObject] = {
    // Returns None when the definition has no featureServiceUniqueId. For example, table
    // "inspections" with unique id "survey_guid" and value "g1" gives an extended property keyed
    // "inspections.survey_guid". A one-to-many definition instead gives one related-property entry
    // setting field survey_guid to g1.
    DataStoreExtendedPropertyTableDefinition.convertToRelationshipType(tableDefinition.relationshipType) match {
      case RelationshipType.OneToOne =>
        logger.trace(s"Found table definition for extended property: $tableDefinition")
        tableDefinition.featureServiceUniqueId.map { uid =>
          val key = s"${tableDefinition.tableName}.$uid"
          Json.obj("extendedProperties" -> Json.toJson(Seq(PropertyResponse(key, Some(value)))))
        }

      case RelationshipType.OneToMany =>
        logger.trace(s"Found table definition for related property: $tableDefinition")
        tableDefinition.featureServiceUniqueId.map { uid =>
          Json.obj("relatedProperties" -> Json.toJson(Seq(
            RelatedPropertyAdd(tableDefinition.tableName,
              Seq(RelatedPropertyAddEntry(Seq(PropertyEntry(uid, Some(value)))))))))
        }
    }
  }
}
