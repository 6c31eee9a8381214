/*
 * Validates text values for the fixed set of basic job-table properties and converts them into
 * JSON values for storage. getJobPropertyNameDef is the single lookup table that gives each known
 * property a name, data type, optional maximum length and required flag. Both validate methods
 * consult it first and throw InvalidArgumentException for an unknown name. The optional variant
 * adds the required check and turns an absent value into JsNull before delegating to
 * validateJobPropertyValue.
 */
package esri.workflow.models.steps

import java.time.ZonedDateTime

import esri.workflow.WorkflowConstants
import esri.workflow.exceptions.InvalidArgumentException
import esri.workflow.models.rest.DataType
import org.apache.commons.lang3.StringUtils
import play.api.Logger
import play.api.libs.json.{JsNull, JsNumber, JsString, JsValue}

import scala.util.Try

/**
  * Holds information about the supported properties of the jobs table.
  */

object BasicPropertyValidator {
  val logger: Logger = Logger(this.getClass)

  /**
   * True only for Some holding at least one non-whitespace character, so None, Some("") and Some("
   * ") all count as missing.
   */
  private def hasValue(value: Option[String]): Boolean = value.isDefined && !StringUtils.isBlank(value.get)

  /**
    * Validates an optional job property value against the known job property definitions
    *
    * @param propertyName Name of the property to validate
    * @param value        Value of the property to validate
    * @return JsValue of the validated value
    */
  def validateJobPropertyOptionalValue(propertyName: String, value: Option[String]): JsValue = {
    logger.trace(s"Validating propertyName: $propertyName, value: $value")
    val (_, _, _, required) = getJobPropertyNameDef(propertyName).getOrElse(throw new InvalidArgumentException(s"Could not find $propertyName"))
    // Only jobName is marked required, so for every other property a missing or blank value passes
    // this check.
    if (required && !hasValue(value)) throw new InvalidArgumentException(s"Property $propertyName is required and value cannot be null")
    // A present value, even a blank one, is still checked for its type: an optional DateTime given
    // Some("") fails to parse and throws, while None simply becomes JsNull.
    value.map(v => validateJobPropertyValue(propertyName, v)).getOrElse(JsNull)
  }

  def validateJobPropertyValue(propertyName: String, value: String): JsValue = {
    logger.trace(s"Validating propertyName: $propertyName, value: $value")
    val (_, dataType, maxLength, _) = getJobPropertyNameDef(propertyName).getOrElse(throw new InvalidArgumentException(s"Could not find $propertyName"))

    logger.trace(s"Validated results dataType: $dataType, maxLength: $maxLength")
    dataType match {
      case DataType.String =>
        // The limit is inclusive: with a max length of 200, at most 200 characters are accepted.
        // Every String entry defines a length, so get succeeds.
        if (value.size > maxLength.get) throw new InvalidArgumentException(s"$propertyName exceeds the max length of ${maxLength.get}")
        JsString(value)
      case DataType.DateTime =>
        // accepts ISO_ZONED_DATE_TIME formatted values
        Try(ZonedDateTime.parse(value).toInstant.toEpochMilli).toOption match {
          case None => throw new InvalidArgumentException(s"$propertyName could not be parsed to DateTime")
          case Some(instance) => JsNumber(instance)
        }
      case DataType.Integer =>
        // toInt accepts only a whole number in Int range: "42" gives JsNumber(42), while "4.2",
        // "abc" or "3000000000" raise InvalidArgumentException.
        Try(value.toInt).toOption match {
          case None => throw new InvalidArgumentException(s"$propertyName could not be parsed to an Int")
          case Some(instance) => JsNumber(instance)
        }
    }
  }

  /**
   * Matches the name exactly and case-sensitively and returns (name, data type, max length,
   * required), or None for an unknown name. Only String entries carry a maximum length, and
   * callers such as getJobProperties skip a name that yields None.
   */
  def getJobPropertyNameDef(parameter: String): Option[(String, DataType, Option[Int], Boolean)] = {
    if (parameter == WorkflowConstants.Fields.jobName) return Some((WorkflowConstants.Fields.jobName, DataType.String, Some(200), true))
    if (parameter == WorkflowConstants.Fields.startDate) return Some((WorkflowConstants.Fields.startDate, DataType.DateTime, None, false))
    if (parameter == WorkflowConstants.Fields.dueDate) return Some((WorkflowConstants.Fields.dueDate, DataType.DateTime, None, false))
    if (parameter == WorkflowConstants.Fields.priorityRank) return Some((WorkflowConstants.Fields.priorityRank, DataType.Integer, None, false))
    if (parameter == WorkflowConstants.Fields.description) return Some((WorkflowConstants.Fields.description, DataType.String, Some(2000), false))
    if (parameter == WorkflowConstants.Fields.ownedBy) return Some((WorkflowConstants.Fields.ownedBy, DataType.String, Some(200), false))
    if (parameter == WorkflowConstants.Fields.jobStatus) return Some((WorkflowConstants.Fields.jobStatus, DataType.String, Some(50), false))
    if (parameter == WorkflowConstants.Fields.notes) return Some((WorkflowConstants.Fields.notes, DataType.String, Some(5000), false))
    if (parameter == WorkflowConstants.Fields.parentJob) return Some((WorkflowConstants.Fields.parentJob, DataType.String, Some(50), false))
    None
  }
}
