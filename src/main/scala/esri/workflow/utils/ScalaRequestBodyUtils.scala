/*
 * Reads single values from a request's multi-valued parameter map. Only the first value of a key
 * counts, and an empty first value is treated as missing. Every accessor builds on getItemOption,
 * then supplies a default, null, an error, or a boolean or date conversion.
 */
package esri.workflow.utils

import java.time.Instant
import java.util.Date

import esri.workflow.exceptions.InvalidArgumentException
import org.apache.commons.lang3.StringUtils

import scala.util.Try

object ScalaRequestBodyUtils {
  def getItemOption(parameters: Map[String, Seq[String]], key: String): Option[String] = {
    // Get the item with the given key
    parameters.get(key).flatMap(x => {
      // If an empty string treat as no value - use the default instead
      x.headOption.filterNot(StringUtils.isEmpty)
    })
  }

  def getItem(parameters: Map[String, Seq[String]], key: String, defaultValue: String): String =
    getItemOption(parameters, key).getOrElse(defaultValue)

  def getItemRequired(parameters: Map[String, Seq[String]], key: String): String = {
    getItemOption(parameters, key) match {
      case Some(x) => x
      // A key that is absent and one whose first value is empty both end here.
      case None => throw new InvalidArgumentException(s"Required parameter ($key) cannot be found")
    }
  }

  def getItem(parameters: Map[String, Seq[String]], key: String): String = {
    getItemOption(parameters, key).orNull
  }

  def getBooleanOptional(parameters: Map[String, Seq[String]], key: String): Option[Boolean] =
    // Text that is not true or false in any letter case, such as yes, gives None rather than an
    // error.
    getItemOption(parameters, key).map(x => Try(x.toBoolean).toOption).getOrElse(None)

  def getDateOptional(parameters: Map[String, Seq[String]], key: String): Option[Date] =
    // Reads the value as epoch milliseconds, so 0 gives 1970-01-01T00:00Z; non-numeric text throws
    // NumberFormatException.
    getItemOption(parameters, key).map(x => Date.from(Instant.ofEpochMilli(x.toLong)))
}
