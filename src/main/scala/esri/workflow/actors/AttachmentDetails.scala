/*
 * Holds the details of one attachment and a hand-written Play JSON format for it. Reads decodes
 * each of the four keys on its own, gathers every field error into a single JsError, and builds
 * the record only when no field failed. Writes drops empty options and maps key names through the
 * same encoder that reads uses. lastModified is written by the shared date writer but read with
 * Play's default ZonedDateTime reader.
 */
package esri.workflow.actors

import java.io.{PrintWriter, StringWriter}
import java.time.ZonedDateTime

import ai.x.play.json.{Encoders, JsLookupResultExtensions, OptionValidationDispatcher}
import esri.workflow.utils.DateHelpers.dateWriter
import play.api.libs.json._

case class AttachmentDetails(alias: Option[String], attachmentId: String, lastModified: Option[ZonedDateTime], uri: Option[String])

object AttachmentDetails {
  /**
   * Only writes uses this; reads parses lastModified with Reads.DefaultZonedDateTimeReads instead.
   */
  val lastModifiedWrites: Writes[ZonedDateTime] = dateWriter

  implicit val format: Format[AttachmentDetails] = new OFormat[AttachmentDetails] {
    def reads(json: JsValue): JsResult[AttachmentDetails] = {
      val alias: JsResult[Option[String]] = {
        // The JSON key is looked up under its encoded name, but any error is repathed to the plain
        // field name so callers see JsPath \ "alias".
        val bpath = json \ Encoders.encoder.encode("alias")
        val path = JsPath \ "alias"
        val result = (bpath match {
          case JsDefined(_) => bpath.validateAuto(OptionValidationDispatcher.dispatchOption[String](Reads.StringReads))
          case _: JsUndefined => bpath.validateAuto(OptionValidationDispatcher.dispatchOption[String](Reads.StringReads))
        }).repath(path)
        // If validation fails and the plain-name path cannot be found in the JSON either, the
        // flatMap returns that lookup error in place of the validation error; if the path
        // resolves, the validation error is kept.
        val resolved = path.asSingleJsResult(json)
        result match {
          case _: JsSuccess[Option[String]] => result
          case _ => resolved.flatMap[Option[String]](_ => result)
        }
      }
      val attachmentId: JsResult[String] = {
        val bpath = json \ Encoders.encoder.encode("attachmentId")
        val path = JsPath \ "attachmentId"
        val result = (bpath match {
          // dispatchNonOption is used here, unlike the three optional fields, because attachmentId
          // is a required String.
          case JsDefined(_) => bpath.validateAuto(OptionValidationDispatcher.dispatchNonOption[String](Reads.StringReads))
          case _: JsUndefined => bpath.validateAuto(OptionValidationDispatcher.dispatchNonOption[String](Reads.StringReads))
        }).repath(path)
        val resolved = path.asSingleJsResult(json)
        result match {
          case _: JsSuccess[String] => result
          case _ => resolved.flatMap[String](_ => result)
        }
      }
      val lastModified: JsResult[Option[ZonedDateTime]] = {
        val bpath = json \ Encoders.encoder.encode("lastModified")
        val path = JsPath \ "lastModified"
        val result = (bpath match {
          case JsDefined(_) => bpath.validateAuto(OptionValidationDispatcher.dispatchOption[ZonedDateTime](Reads.DefaultZonedDateTimeReads))
          case _: JsUndefined => bpath.validateAuto(OptionValidationDispatcher.dispatchOption[ZonedDateTime](Reads.DefaultZonedDateTimeReads))
        }).repath(path)
        val resolved = path.asSingleJsResult(json)
        result match {
          case _: JsSuccess[Option[ZonedDateTime]] => result
          case _ => resolved.flatMap[Option[ZonedDateTime]](_ => result)
        }
      }

      val uri: JsResult[Option[String]] = {
        val bpath = json \ Encoders.encoder.encode("uri")
        val path = JsPath \ "uri"
        val result = (bpath match {
          case JsDefined(_) => bpath.validateAuto(OptionValidationDispatcher.dispatchOption[String](Reads.StringReads))
          case _: JsUndefined => bpath.validateAuto(OptionValidationDispatcher.dispatchOption[String](Reads.StringReads))
        }).repath(path)
        val resolved = path.asSingleJsResult(json)
        result match {
          case _: JsSuccess[Option[String]] => result
          case _ => resolved.flatMap[Option[String]](_ => result)
        }
      }
      (Seq(alias, attachmentId, lastModified, uri).collect {
        case JsError(e) => e
      }.flatten match {
        // An empty error list means all four results are JsSuccess.
        case Nil => None
        case errors => Some(JsError(errors))
      }) getOrElse {
        try {
          // Each .get here runs only after the error check has found no JsError among the four
          // results.
          JsSuccess(AttachmentDetails(alias = alias.get, attachmentId = attachmentId.get, lastModified = lastModified.get, uri = uri.get))
        }
        catch {
          // An IllegalArgumentException thrown while building the record becomes a JsError whose
          // message is the full printed stack trace.
          case n: IllegalArgumentException =>
            val sw = new StringWriter
            val pw = new PrintWriter(sw)
            n.printStackTrace(pw)
            JsError(JsonValidationError(sw.toString, n))
        }
      }
    }

    def writes(toSerialize: AttachmentDetails): JsObject = {
      // Fields that serialize to JsNull (None options) are left out, not written as null. Keys
      // pass through the same encoder the reads uses. lastModified is written with
      // lastModifiedWrites, not the default writer.
      JsObject(Seq[(String, JsValue)](("alias", Json.toJson(toSerialize.alias)), ("attachmentId", Json.toJson(toSerialize.attachmentId)), ("lastModified", Json.toJson(toSerialize.lastModified)(Writes.OptionWrites(lastModifiedWrites))), ("uri", Json.toJson(toSerialize.uri))).filterNot(entry => entry._2 == JsNull).map {
        case (a, b) => (Encoders.encoder.encode(a), b)
      })
    }
  }
}
