package esri.workflow.models.da.templates

import com.google.inject.Inject
import esri.workflow.utils.security.SanitizeUtil
import play.api.libs.json.{JsObject, JsString, Json}

import scala.util.Try

/**
 * Sanitizes the e-mail body held in a template's details, as DiagramUtils does for the e-mail
 * actions of diagram steps.
 */
class TemplateUtils @Inject()(sanitizeUtil: SanitizeUtil) {

  def safeEncode(template: DataStoreTemplate): DataStoreTemplate = sanitizeBody(template)(sanitizeUtil.safeEncode)

  def safeDecode(template: DataStoreTemplate): DataStoreTemplate = sanitizeBody(template)(sanitizeUtil.safeDecode)

  // Details that are not a JSON object, or have no string body, are left as they are.
  private def sanitizeBody(template: DataStoreTemplate)(sanitize: String => String): DataStoreTemplate = {
    Try(Json.parse(template.templateDetails)).toOption.collect { case o: JsObject => o }.flatMap { details =>
      (details \ "body").asOpt[String].map { body =>
        template.copy(templateDetails = Json.stringify(details + ("body" -> JsString(sanitize(body)))))
      }
    }.getOrElse(template)
  }
}
