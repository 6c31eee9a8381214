package esri.workflow.controllers

import akka.Done
import esri.workflow.WorkflowConstants
import esri.workflow.WorkflowConstants.SystemSettings._
import esri.workflow.WorkflowConstants._
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.exceptions.InvalidArgumentException
import esri.workflow.models.da.{DataStoreSettings, _}
import esri.workflow.models.portal.UserLevel
import esri.workflow.models.rest._
import esri.workflow.utils.JsonHelpers._
import esri.workflow.utils.PriorityUtil
import org.apache.commons.lang3.StringUtils
import play.api.libs.json.Json
import play.api.mvc._

import scala.concurrent.Future

class ConfigurationController extends InjectedController {

  def updateSettings(itemId: String, qToken: Option[String]) = actionFactory.AuthorizedAction(qToken, itemId)
    .andThen(actionFactory.PrivilegedActionMatchAny(Seq(Privileges.AdminAdvanced)))
    .andThen(actionFactory.RestrictedUTAction(UserLevel.Level2)).async(parse.customJsonParser) { implicit request =>

    val settings = DataStoreSettings.fromRestJson(request.body)
    configDB.updateSettings(settings, RequestContext(request.orgInfo.token, itemId)).map { successSeq =>
      // Every per-setting write must succeed for the request to report success. An empty result
      // sequence counts as success because forall on an empty sequence is true.
      val success = successSeq.forall(success => success)
      // The SMTP cache only needs clearing when at least one updated key matches the SMTP settings
      // pattern. Updates to other settings leave it alone.
      val hasSMTPKeys = settings.settings.exists(setting => smtpSettingPattern.matcher(setting.propName).matches())
      (successSeq, success, hasSMTPKeys)
    }.flatMap { case (successSeq, success, hasSMTPKeys) =>
      (if (success && hasSMTPKeys) {
        // The cached SMTP configuration is dropped only after all writes succeed, so the next read
        // reloads it. If any write failed, the cache is kept and the response reports success
        // false.
        cacheApi.remove(smtpCacheKey)
      } else {
        Future.successful(Done)
      }).map(_ => Ok(Json.obj("success" -> success)))
    }
  }

  def getSettings(itemId: String, qToken: Option[String]) = actionFactory.AuthorizedAction(qToken, itemId)
    .andThen(actionFactory.PrivilegedActionMatchAny(Seq(Privileges.AdminAdvanced)))
    .andThen(actionFactory.RestrictedUTAction(UserLevel.Level2)).async { implicit request =>
    configDB.getSettings(RequestContext(request.orgInfo.token, itemId)).map { settings =>
      // Settings without a value are left out of the response. Encrypted values are replaced with
      // a fixed mask, so the stored value is never returned.
      Ok(DataStoreSettings.toRestJson(settings.filter(_.value.isDefined).map(setting => {
        if (!setting.encrypted) {
          setting
        } else {
          setting.copy(value = Some("*****"))
        }
      })))
    }
  }

  def deleteSetting(itemId: String, settingToDelete: String, qToken: Option[String]) = actionFactory.AuthorizedAction(qToken, itemId)
    .andThen(actionFactory.PrivilegedActionMatchAny(Seq(Privileges.AdminAdvanced)))
    .andThen(actionFactory.RestrictedUTAction(UserLevel.Level2)).async { implicit request =>
    configDB.deleteSettings(Seq(settingToDelete), RequestContext(request.orgInfo.token, itemId)).map(success => {
      Ok(Json.obj("success" -> success))
    })
  }

  def createSavedSearch(itemId: String, qToken: Option[String]) = actionFactory.AuthorizedAction(qToken, itemId)
    .andThen(actionFactory.PrivilegedActionMatchAny(Privileges.AdminAny))
    .andThen(actionFactory.RestrictedUTAction(UserLevel.Level2)).async(parse.customJsonParser) { implicit request =>
    val search = request.body.validate[SavedSearch].handleJsError
    // A client-supplied id must be exactly EXPECTED_ID_LENGTH characters and is checked for
    // uniqueness by the store. A generated id skips that check.
    val (searchId, checkIdIsUnique) = search.searchId match {
      case Some(id) if id.length != WorkflowConstants.EXPECTED_ID_LENGTH =>
        throw InvalidArgumentException(s"Search id expected to be ${WorkflowConstants.EXPECTED_ID_LENGTH} characters")
      case Some(id) => (id, true)
      case None => (stringUtils.uniqueId(), false)
    }

    // A missing searchType is treated as Standard. Chart searches need a colorRamp, and Standard
    // searches need either q or search. Other types get no extra checks here.
    val searchType = search.searchType.getOrElse(SearchType.Standard)
    if (searchType == SearchType.Chart && search.colorRamp.isEmpty) {
      throw InvalidArgumentException("Saved chart search must contain colorRamp parameter")
    } else if (searchType == SearchType.Standard && (search.definition.q.isEmpty && search.definition.search.isEmpty)) {
      throw InvalidArgumentException("Saved standard search must contain query or search parameter")
    }

    configDB.createSavedSearch(search.asDataStoreSavedSearch(searchId), checkIdIsUnique, RequestContext(request.orgInfo.token, itemId)).map(_ => {
      Ok(Json.obj("searchId" -> searchId))
    })
  }

  def updateSavedSearch(searchId: String, itemId: String, qToken: Option[String]) = actionFactory
    .AuthorizedAction(qToken, itemId)
    .andThen(actionFactory.PrivilegedActionMatchAny(Privileges.AdminAny))
    .andThen(actionFactory.RestrictedUTAction(UserLevel.Level2)).async(parse.customJsonParser) { implicit request =>
    val search = request.body.validate[SavedSearch].handleJsError

    // These are the same rules as on create, with a missing searchType again counting as Standard.
    // The id in the path is written into the stored search, whatever the body holds.
    if (search.searchType.contains(SearchType.Chart) && search.colorRamp.isEmpty) {
      throw InvalidArgumentException("Saved chart search must contain colorRamp parameter")
    } else if (search.searchType.isEmpty || search.searchType.contains(SearchType.Standard)) {
      if (search.definition.q.isEmpty && search.definition.search.isEmpty) {
        throw InvalidArgumentException("Saved standard search must contain query or search parameter")
      }
    }

    configDB.updateSavedSearch(searchId, search.asDataStoreSavedSearch(searchId),
                               RequestContext(request.orgInfo.token, itemId)).map(_ => {
      Ok(Json.obj("success" -> true))
    })
  }

  def deleteSavedSearch(searchId: String, itemId: String, qToken: Option[String]) = actionFactory
    .AuthorizedAction(qToken, itemId)
    .andThen(actionFactory.PrivilegedActionMatchAny(Privileges.AdminAny))
    .andThen(actionFactory.RestrictedUTAction(UserLevel.Level2)).async { implicit request =>
    configDB.deleteSavedSearch(searchId, RequestContext(request.orgInfo.token, itemId)).map(_ => {
      Ok(Json.obj("success" -> true))
    })
  }

  def getSavedSearches(itemId: String, qToken: Option[String],
                       qSearchType: Option[String] = None) = actionFactory.AuthorizedAction(qToken, itemId).async {
    implicit request =>
      implicit val ctx = RequestContext(request.orgInfo.token, itemId)

      // An unrecognised searchType string is rejected rather than ignored. When the parameter is
      // absent, None is passed, so there is no type filter.
      val searchType = qSearchType.flatMap(SearchTypeQuery.withNameOption)
      if (searchType.isEmpty && qSearchType.isDefined) {
        throw InvalidArgumentException("searchType parameter must be one of the following: Standard, Chart, All")
      }
      // This endpoint only requires authorization, with no admin privilege. The list is therefore
      // narrowed to the searches the requesting user can see through sharing.
      configDB.getSavedSearches(ctx, searchType).flatMap(searches => {
        sharingManager.filterItems(ItemType.SharedSearch, searches, (search: DataStoreSavedSearch) => search.searchId,
                                   request.orgInfo.user).map(filteredSearches => {
          val restSearches = filteredSearches.map(search => search.asSavedSearch())
          Ok(Json.obj("searches" -> restSearches))
        })
      })
  }

  def shareSavedSearch(searchId: String, itemId: String, qToken: Option[String]) = {
    shareWorkflowItem(searchId, ItemType.SharedSearch, Seq(Privileges.AdminAdvanced), itemId, qToken)
  }

  def getSavedSearchShareDetails(searchId: String, itemId: String, qToken: Option[String]) = {
    getWorkflowItemShareDetails(searchId, ItemType.SharedSearch, Seq(Privileges.AdminAdvanced), itemId, qToken)
  }

  def createTemplate(templateType: String, itemId: String, qToken: Option[String]) = actionFactory
    .AuthorizedAction(qToken, itemId)
    .andThen(actionFactory.PrivilegedActionMatchAny(Privileges.AdminAny))
    .andThen(actionFactory.RestrictedUTAction(UserLevel.Level2)).async(parse.customJsonParser) { implicit request =>
    val template = request.body.validate[Template].handleJsError

    // Blank ids, names and details are rejected before the id length check runs.
    validateTemplate(templateType, template)
    val (templateId, checkIdIsUnique) = template.templateId.map(id => {
      if (id.length != WorkflowConstants.EXPECTED_ID_LENGTH) {
        throw InvalidArgumentException(s"Template id expected to be ${WorkflowConstants.EXPECTED_ID_LENGTH} characters")
      } else {
        (id, true)
      }
    }).getOrElse((stringUtils.uniqueId(), false))

    val dsTemplate = template.asDataStoreTemplate(templateId, templateType)

    // The template is encoded before storage, and getTemplate decodes it on the way out. Both
    // sides must use the same templateUtils pair.
    configDB.createTemplate(templateUtils.safeEncode(dsTemplate), checkIdIsUnique,
                            RequestContext(request.orgInfo.token, itemId)).map(_ => {
      Ok(Json.obj("templateId" -> templateId))
    })
  }

  def getTemplate(templateId: String, templateType: String, itemId: String, qToken: Option[String]) = actionFactory
    .AuthorizedAction(qToken, itemId)
    .andThen(actionFactory.PrivilegedActionMatchAny(Privileges.AdminAny))
    .andThen(actionFactory.RestrictedUTAction(UserLevel.Level2)).async { implicit request =>
    // The stored template is decoded before it is converted to its REST form.
    configDB.getTemplate(templateId, templateType, RequestContext(request.orgInfo.token, itemId)).map(dsTemplate => {
      (dsTemplate, templateUtils.safeDecode(dsTemplate))
    }).map { case (dsTemplate, decodedTemplate) => Ok(Json.toJson(decodedTemplate.asRestTemplate())) }
  }

  def getTemplates(templateType: String, itemId: String, qToken: Option[String]) = actionFactory
    .AuthorizedAction(qToken, itemId)
    .andThen(actionFactory.PrivilegedActionMatchAny(Privileges.AdminAny))
    .andThen(actionFactory.RestrictedUTAction(UserLevel.Level2)).async { implicit request =>
    configDB.getTemplates(templateType, RequestContext(request.orgInfo.token, itemId)).map(templates => {
      Ok(Json.obj("templates" -> templates))
    })
  }

  def updateTemplate(templateId: String, templateType: String, itemId: String, qToken: Option[String]) = actionFactory
    .AuthorizedAction(qToken, itemId)
    .andThen(actionFactory.PrivilegedActionMatchAny(Privileges.AdminAny))
    .andThen(actionFactory.RestrictedUTAction(UserLevel.Level2)).async(parse.customJsonParser) { implicit request =>
    val template = request.body.validate[Template].handleJsError

    validateTemplate(templateType, template)

    val dsTemplate = template.asDataStoreTemplate(templateId, templateType)

    configDB.updateTemplate(templateUtils.safeEncode(dsTemplate), RequestContext(request.orgInfo.token, itemId)).map(_ => {
      Ok(Json.obj("success" -> true))
    })
  }

  def deleteTemplate(templateId: String, templateType: String, itemId: String, qToken: Option[String]) = actionFactory
    .AuthorizedAction(qToken, itemId)
    .andThen(actionFactory.PrivilegedActionMatchAny(Privileges.AdminAny))
    .andThen(actionFactory.RestrictedUTAction(UserLevel.Level2)).async { implicit request =>
    configDB.deleteTemplate(templateId, templateType, RequestContext(request.orgInfo.token, itemId)).map(_ => {
      Ok(Json.obj("success" -> true))
    })
  }

  def validateTemplate(templateType: String, template: Template): Unit = {
    // templateId is optional, but when it is present it must not be blank.
    template.templateId.foreach(id => if (StringUtils.isBlank(id)) {
      throw new InvalidArgumentException("Template Id is invalid")
    })

    if (StringUtils.isBlank(template.templateName)) {
      throw new InvalidArgumentException("Template name is invalid")
    }

    if (StringUtils.isBlank(template.templateDetails)) {
      throw new InvalidArgumentException("Template details is invalid")
    }
  }

  def updateLookup(lookupType: String, itemId: String, qToken: Option[String]) = actionFactory
    .AuthorizedAction(qToken, itemId)
    .andThen(actionFactory.PrivilegedActionMatchAny(Privileges.AdminAny))
    .andThen(actionFactory.RestrictedUTAction(UserLevel.Level2)).async(parse.customJsonParser) { implicit request =>
    // Lookups are read from the "lookups" field of the body. Every name is checked before anything
    // is written, so one blank name rejects the whole batch.
    val lookups = (request.body \ "lookups").validate[Seq[Lookup]].handleJsError

    lookups.foreach(lookup => {
      if (StringUtils.isBlank(lookup.lookupName)) {
        throw new InvalidArgumentException(s"Lookup name '${lookup.lookupName}' is invalid")
      }
    })

    val dsLookups = lookups.map(_.asDataStoreLookup(lookupType))

    configDB.updateLookupType(lookupType, dsLookups, RequestContext(request.orgInfo.token, itemId)).map(_ => {
      // The priority cache is keyed per itemId. It is cleared only after the store call succeeds,
      // so a failed update keeps the old cached priorities.
      if (lookupType == Fields.priorityLookupType) {
        cacheApi.remove(PriorityUtil.getPriorityCacheKey(itemId))
      }
      Ok(Json.obj("success" -> true))
    })
  }

  /**
   * Reading lookups needs authorization only, unlike the admin-gated write endpoints.
   */
  def getLookups(lookupType: String, itemId: String, qToken: Option[String]) = actionFactory
    .AuthorizedAction(qToken, itemId).async { implicit request =>
    configDB.getLookups(lookupType, RequestContext(request.orgInfo.token, itemId)).map(lookups => {
      Ok(Json.obj("lookups" -> lookups.map(_.asRestLookup)))
    })
  }

  def deleteLookup(lookupType: String, itemId: String, qToken: Option[String]) = actionFactory
    .AuthorizedAction(qToken, itemId)
    .andThen(actionFactory.PrivilegedActionMatchAny(Privileges.AdminAny))
    .andThen(actionFactory.RestrictedUTAction(UserLevel.Level2)).async { implicit request =>
    // System lookup types can never be deleted through this endpoint. Their entries can still be
    // replaced through updateLookup.
    if (Fields.systemLookupTypes.contains(lookupType)) {
      throw new InvalidArgumentException(s"Unable to delete system lookup type: $lookupType")
    }

    configDB.deleteLookupType(lookupType, RequestContext(request.orgInfo.token, itemId)).map(_ => {
      // Deleting the priority lookup type also clears the per-item priority cache. In practice
      // this is unreachable only if priorityLookupType is in systemLookupTypes.
      if (lookupType == Fields.priorityLookupType) {
        cacheApi.remove(PriorityUtil.getPriorityCacheKey(itemId))
      }
      Ok(Json.obj("success" -> true))
    })
  }

}
