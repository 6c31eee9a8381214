package esri.workflow.models.arcade

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

import esri.workflow.exceptions.ArcadeMissingContextValuesException
import play.api.Logger

trait ArcadeFunctions extends SynchronousArcade {
  lazy val logger: Logger = Logger(this.getClass)

  object ArcadeHelper {
    /**
     * msg is by-name, so it is only built when the assertion fails. It is then logged at warn and
     * thrown.
     */
    def assertArcade(assertion: Boolean, msg: => String): Unit = {
      if (!assertion) {
        logger.warn(msg)
        throw ArcadeMissingContextValuesException(msg)
      }
    }

    /**
      * Encodes the value of an ArcGIS Arcade expression, based on the context in which it
      * will be used.
      *
      * @param value     The value to encode.
      * @param parseMode Determines how the function should encode the value.
      *
      * @return  The encoded value.
      */
    def encodeValueAsAny(value: Any)(implicit parseMode: ArcadeParseMode): Any = {
      parseMode match {
        case ArcadeParseMode.Standard => value
        // URL mode calls toString, so a null value throws here. Query mode goes through
        // String.valueOf instead.
        case ArcadeParseMode.URL => URLEncoder.encode(value.toString, StandardCharsets.UTF_8.toString)
        // Query mode quotes the value as a SQL-style literal and doubles embedded quotes, e.g.
        // O'Neil becomes 'O''Neil'.
        case ArcadeParseMode.Query => s"'${String.valueOf(value).replace("'", "''")}'"
      }
    }

    /**
      * Encodes the value of an ArcGIS Arcade expression, based on the context in which it
      * will be used.
      *
      * @param value     The value to encode.
      * @param parseMode Determines how the function should encode the value.
      *
      * @return  The encoded value.
      */
    def encodeValue(value: String)(implicit parseMode: ArcadeParseMode): String = {
      parseMode match {
        case ArcadeParseMode.Standard => value
        case ArcadeParseMode.URL => URLEncoder.encode(value, StandardCharsets.UTF_8.toString)
        case ArcadeParseMode.Query => s"'${String.valueOf(value).replace("'", "''")}'"
      }
    }

    /**
      * Encodes a series of values as a comma-delimited list, based on the ArcadeParseMode.
      *
      * @param values    A series of values to encode.
      * @param parseMode Determines how the function should encode the values.
      *
      * @return  The encoded value.
      */
    def encodeValues(values: String*)(implicit parseMode: ArcadeParseMode): String = {
      // The separator must match the encoding. In URL mode the comma itself is percent-encoded. In
      // Query mode each item is already quoted, so a and b give 'a','b'.
      val sep = parseMode match {
        case ArcadeParseMode.Standard => ", "
        case ArcadeParseMode.URL => "%2C"
        case ArcadeParseMode.Query => ","
      }
      values.map(encodeValue(_)(parseMode)).mkString(sep)
    }
  }
}
