package esri.workflow.utils

import java.util.regex.Matcher

import akka.stream.Materializer
import akka.stream.scaladsl.{Flow, Sink}
import akka.util.ByteString
import com.fasterxml.jackson.core.{JsonParseException, JsonProcessingException}
import esri.workflow.exceptions.{PortalException, WorkflowDataStoreException, WorkflowJsonException}
import org.apache.commons.lang3.StringUtils
import play.api.Logger
import play.api.libs.functional.syntax._
import play.api.libs.json.Reads._
import play.api.libs.json._
import play.api.libs.streams.Accumulator
import play.api.libs.ws.WSResponse
import play.api.mvc._

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

object JsonHelpers {
  private val logger = Logger(this.getClass)

  implicit class JsResultValidator[A](val result: JsResult[A]) extends AnyVal {
    def handleJsError(implicit tag: reflect.runtime.universe.WeakTypeTag[A]): A = {
      result match {
        case JsSuccess(value, _) => value
        case e: JsError =>
          val errors = e.errors.map(t => (t._1.toString(), t._2.map(_.message)))
          val typeName = tag.tpe.typeSymbol.name.toString
          logger.warn(s"Unable to deserialize $typeName due to $errors")
          // Each error is reported as its path string paired with all its messages; the type name
          // comes from the WeakTypeTag.
          throw new WorkflowJsonException(s"$typeName was invalid", errors)
      }
    }
  }

  object bpUtils extends BodyParserUtils

  implicit class CustomBodyParser(val parse: PlayBodyParsers) {
    def customJsonParser(implicit ec: ExecutionContext, mat: Materializer): BodyParser[JsValue] = {
      val maxLength = parse.DefaultMaxTextLength
      val limiter = Flow[ByteString] via new ByteLimiter(maxLength)

      def parseBody(bytes: ByteString): Future[Either[Result, JsValue]] = {
        try {
          Future.successful(Right(Json.parse(bytes.iterator.asInputStream)))
        } catch {
          case e: JsonProcessingException =>
            // The body text goes into a regex replacement string, so it is quoted; otherwise any
            // '$' or '\' in the client's body would be read as a group reference.
            val aCase = Matcher.quoteReplacement(bytes.decodeString("UTF-8"))
            val msg = Try {
              // Jackson's source description is swapped for the raw body text so the logged and
              // returned message shows what was sent. If the replacement throws, the unmodified
              // parser message is kept.
              e.getMessage.replaceAll("\\[Source: \\(akka.util.ByteIterator.*?\\);", s"[Source: $aCase")
            }.getOrElse(e.getMessage)
            logger.warn(s"Request contained invalid json: $msg")
            Future.successful(Left(Results.BadRequest(ErrorHandler.generateJsonError(WorkflowJsonException("Invalid Json body", Seq("root" -> Seq(msg)))).get)))
        }
      }

      BodyParser("Custom JSON body parser") { req =>
        Accumulator.strict[ByteString, Either[Result, JsValue]](
          {
            case Some(bytes) if bytes.size <= maxLength => parseBody(bytes)
            case Some(bytes) => Future.successful(Left(Results.EntityTooLarge("Request Entity Too Large")))
            case None => parseBody(ByteString.empty)
          },
          Accumulator(Sink.fold[ByteString, ByteString](ByteString.empty)((state, bs) => state ++ bs)).through(limiter).mapFuture { bytes =>
            parseBody(bytes)
          }.toSink
        )
      }
    }
  }

  implicit class FeatureLayerHelpers(response: JsValue) {
    private def extractErrCode(err: JsValue)(implicit implicitLogger: Logger) = {
      // A missing or non-numeric code is reported as -999999.
      val errCode = (err \ "code").validate[Long].getOrElse(-999999L)
      // 'message' is preferred. 'description' is read only when 'message' is absent, and if
      // neither is a string the text is "Unknown Error".
      val description = (err \ "message").toOption.getOrElse(err \ "description").validate[String].getOrElse("Unknown Error")
      implicitLogger.error(s"Error response detected: $response")
      errCode -> description
    }

    /**
      * Checks for a top-level 'error' element. Return object if absent, throw exception otherwise
      *
      * @param implicitLogger implicit write destination
      * @return Json object if no error object detected
      */
    def getCheckedJson(implicit implicitLogger: Logger): JsValue = {
      implicitLogger.trace(s"Got: ${Json.prettyPrint(response)}")
      val err = response \ "error"
      err.toOption.map(e => {
        val (errCode, description) = extractErrCode(e)
        throw new WorkflowDataStoreException(s"Feature layer call failed with $errCode: $description")
      })
      response
    }

    /**
      * Recursive search for error elements. Return object if empty, throw exception otherwise
      *
      * @param implicitLogger implicit write destination
      * @return Json object if no error object detected
      */
    def getCheckedJsonRecursive(implicit implicitLogger: Logger): JsValue = {
      implicitLogger.trace(s"Got: ${Json.prettyPrint(response)}")
      // Finds 'error' keys at any depth. Distinct collapses identical (code, description) pairs,
      // so the same error repeated in several results still produces the single-error message with
      // details.
      val errCodes = response \\ "error" map { err =>
        extractErrCode(err)
      } distinct

      if (errCodes.nonEmpty) {
        // With two or more distinct errors the details are dropped and only a generic message is
        // thrown.
        if (errCodes.length > 1) {
          throw new WorkflowDataStoreException(s"Feature layer call failed with multiple errors")
        } else {
          val h = errCodes.head
          throw new WorkflowDataStoreException(s"Feature layer call failed with ${h._1}: ${h._2}")
        }
      }
      response
    }

    /**
      * Extract success field, only throw if explicitly false
      *
      * @return Json object if success is true or undefined
      */
    def checkSuccess: JsValue = {
      // A missing or non-boolean 'success' is ignored; only an explicit false throws.
      val success = (response \ "success").validate[Boolean]
      success.asOpt.foreach { s =>
        if (!s)
          throw WorkflowDataStoreException(s"Feature layer call returned success=false without extended error information")
      }
      response
    }
  }

  implicit class ResponseHelpers(response: WSResponse) {
    def getPortalCheckedJson(implicit implicitLogger: Logger): JsValue = {
      // Lazy, so the exception is only built when parsing fails.
      lazy val jsonException = PortalException("Unable to read response as JSON")
      // Only status 200 is accepted; every other status, including other 2xx codes, throws before
      // the body is read.
      if (response.status == 200) {
        Try {
          response.json.getCheckedJson
        }.recover {
          case _: JsonParseException => throw jsonException
          case _: JsonProcessingException => throw jsonException
          // Only these failures are rewrapped. Any other exception from parsing or checking passes
          // through unmatched and is rethrown unchanged by get.
          case e: WorkflowDataStoreException => throw PortalException(e.getMessage, e.getCause)
        }.get
      } else {
        throw PortalException(s"Response returned status ${response.status}")
      }
    }
  }

  implicit class OWritesOps[A](writes: OWrites[A]) {
    /**
      * Appends property at the end of the current Json object using `field(a)` as its value.
      */
    def addField[T: Writes](fieldName: String, field: A => T): OWrites[A] = {
      (writes and (__ \ fieldName).write[T]) ((a: A) => (a, field(a)))
    }

    /**
      * Removes the specified field
      *
      * @param fieldName name of field
      */
    def removeField(fieldName: String): OWrites[A] = OWrites { a: A =>
      val transformer = (__ \ fieldName).json.prune
      Json.toJson(a)(writes).validate[JsObject](transformer).get
    }

    /**
      * Rename a field
      *
      * @param old field to rename
      * @param s   rename to this
      */
    def renameField(old: String, s: String): OWrites[A] = OWrites { a: A =>
      val transformer = __.json.update(
        __.read[JsObject].map { o =>
          // The old field must exist, or get throws while writing. If old equals s, the prune step
          // removes the field entirely.
          o + (s -> (o \ old).get)
        }
      ) andThen (__ \ old).json.prune
      Json.toJson(a)(writes).validate[JsObject](transformer).get
    }

    /**
      * Treats field as string using {{toStringValue}}
      *
      * @param fieldName name of field to stringify
      */
    def treatFieldAsString(fieldName: String): OWrites[A] = OWrites { a: A =>
      val value = JsPath.read[JsValue].map(toStringValue)
      val t = (JsPath \ fieldName).json.update(value)
      val w = Json.toJson(a)(writes)
      val x = w.validate[JsObject](t)
      // If the update fails, for example because the field is absent, the object is written
      // unchanged.
      x.getOrElse(w.as[JsObject])
    }

    /**
      * Ensures that target field will be present, setting with provided default value if not
      *
      * @param fieldName name of field to verify
      * @param value     default value to set if field is not present
      */
    def ensureField(fieldName: String, value: JsValue = JsNull): OWrites[A] = {
      val update = __.json.update(
        __.read[JsObject].map { o =>
          // An existing key is kept as-is, even when its value is null.
          if (o.keys.contains(fieldName)) o
          else o ++ Json.obj(fieldName -> value)
        }
      )
      writes.transform { jsObj: JsObject =>
        jsObj.validate(update) match {
          case JsSuccess(v, _) => v
          case JsError(e) => throw JsResultException(e)
        }
      }
    }

    /**
      * Ensures that target fields will be present, setting with provided default value if not
      *
      * @param fieldNames name of fields to verify
      * @param value      default value to set if field is not present
      */
    def ensureFields(fieldNames: Seq[String], value: JsValue = JsNull): OWrites[A] = {
      fieldNames.foldLeft(writes) {
        case (w, fn) => w.ensureField(fn, value)
      }
    }

    /**
      * Converts target field from a JsBoolean to a JsNumber(1 or 0)
      *
      * @param fieldName field to convert
      */
    def boolToShort(fieldName: String): OWrites[A] = {
      // A missing or non-boolean field makes the write throw a JsResultException.
      val u = (__ \ fieldName).json.update(
        __.read[Boolean].map(b => JsNumber(if (b) 1 else 0))
      )
      writes.transform { jsObj: JsObject =>
        jsObj.validate(u) match {
          case JsSuccess(v, _) => v
          case JsError(e) => throw JsResultException(e)
        }
      }
    }

    /**
      * Treats a field as null if it resolves as an empty string or array
      *
      * @param fieldName field to check
      */
    def treatEmptyAsNull(fieldName: String): OWrites[A] = {
      val update = (__ \ fieldName).json.update(
        __.read[JsValue].map {
          // Only "" counts as empty; whitespace-only strings are kept. If the update fails, the
          // object is returned unchanged.
          case j@JsString(s) => if (StringUtils.isEmpty(s)) JsNull else j
          case j@JsArray(l) => if (l.isEmpty) JsNull else j
          case j => j
        }
      )
      writes.transform { j: JsObject =>
        j.validate(update).getOrElse(j)
      }
    }
  }

  implicit class ReadsOps[A](reads: Reads[A]) {
    /**
      * Treats a field as a string, replaces content with parsed json or default
      *
      * @param fieldName field to replace
      * @param value     default value to replace with
      */
    def treatFieldAsString(fieldName: String, value: JsValue = JsNull): Reads[A] = {
      ((JsPath \ fieldName).json.update(
        __.read[String].map(str => Try(Json.parse(str)).getOrElse(value)) orElse Reads.pure(value)
      ) orElse (__.json.pickBranch)) andThen reads
    }

    /**
      * Rename a field
      *
      * @param old field to rename
      * @param s   rename to this
      */
    def renameField(old: String, s: String): Reads[A] = {
      (__.json.update(
        __.read[JsObject].flatMap { o =>
          (__ \ old).read[JsValue].map(v => (o + (s -> v)) - old)
        })) andThen reads
    }

    /**
      * Converts number at property to JsBoolean
      *
      * @param fieldName path to field to convert
      * @param i         default value to use if field is not present
      */
    def optionalShortToBool(fieldName: String, i: Int = 0): Reads[A] = {

      //Default if undefined
      (__.json.update(
        __.read[JsObject].map { o =>
          // The default is inserted before the conversion, so a missing field becomes i and then a
          // boolean: with i = 0 it reads as false.
          if (o.keys.contains(fieldName)) o
          else o ++ Json.obj(fieldName -> i)
        }
      )
        //Convert base field to JsBoolean
        andThen ((__ \ fieldName).json.update(
        __.readWithDefault[Int](i).map(x => JsBoolean(x != 0))
      ))
        andThen reads)
    }
  }

  implicit class JsonObjectHelpers(obj: JsObject) {
    def conditionalAdd[T: Format](t: T, condition: Boolean, key: String): JsObject = {
      // When condition holds, an existing key is overwritten.
      if (condition)
        obj + (key -> Json.toJson(t))
      else
        obj
    }
  }

  /**
   * Non-array values are rendered as JSON text, so 5 becomes "5" and the string a keeps its quotes
   * as "\"a\"". An empty array becomes null rather than "[]".
   */
  def toStringValue(value: JsValue): JsValue = value match {
    case JsArray(a) => if (a.isEmpty) JsNull else JsString(value.toString())
    case _ => JsString(value.toString())
  }
}
