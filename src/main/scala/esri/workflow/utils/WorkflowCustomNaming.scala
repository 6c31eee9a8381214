package esri.workflow.utils

import play.api.libs.json._

/**
 * Maps the models' camelCase field names to the snake_case names stored in the workflow layers and
 * back. Only the top-level keys of a JSON object are renamed; values, nested objects and non-object
 * JSON pass unchanged.
 */
object WorkflowCustomNaming {

  private val underscoreLetter = "_([a-zA-Z0-9])".r

  /** job_template_id -> jobTemplateId; a name without underscores stays as it is */
  def toCamelCase(name: String): String = underscoreLetter.replaceAllIn(name, m => m.group(1).toUpperCase)

  /** jobTemplateId -> job_template_id */
  def toSnakeCase(name: String): String = JsonNaming.SnakeCase(name)

  private def renameKeys(json: JsValue, rename: String => String): JsValue = json match {
    case JsObject(fields) => JsObject(fields.map { case (k, v) => rename(k) -> v })
    case other => other
  }

  /** Reads stored snake_case (or already camelCase) names into the model's camelCase fields */
  def camelcase[T](r: Reads[T]): Reads[T] = Reads(json => r.reads(renameKeys(json, toCamelCase)))

  def camelCaseReads[T](r: Reads[T]): Reads[T] = camelcase(r)

  /** Writes the model's camelCase fields under their stored snake_case names */
  def snakecase[T](w: OWrites[T]): OWrites[T] =
    OWrites(t => JsObject(w.writes(t).fields.map { case (k, v) => toSnakeCase(k) -> v }))

  def snakecaseWrites[T](w: OWrites[T]): OWrites[T] = snakecase(w)

  /** Reads like camelcase and writes like snakecase */
  def workflowCustomFormat[T](f: Format[T]): Format[T] =
    Format(camelcase(f), Writes(t => renameKeys(f.writes(t), toSnakeCase)))
}
