package esri.workflow.models.steps.executeGP

import esri.workflow.models.steps.DefaultStepOutput
import play.api.libs.json.JsLookupResult.jsLookupResultToJsLookup
import play.api.libs.json._
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders._

/**
  * Trait: GPJobStatus
  * Purpose: Enumeration for job statuses
  */
sealed trait GPJobStatus extends enumeratum.EnumEntry

object GPJobStatus extends enumeratum.Enum[GPJobStatus] with enumeratum.PlayJsonEnum[GPJobStatus]  {

  override val values = findValues

  /**
   * These object names are the exact strings read and written in JSON, so renaming one changes the
   * serialized status.
   */
  case object esriJobSubmitted extends GPJobStatus
  case object esriJobWaiting extends GPJobStatus
  case object esriJobExecuting extends GPJobStatus
  case object esriJobSucceeded extends GPJobStatus
  case object esriJobFailed extends GPJobStatus
  case object esriJobTimedOut extends GPJobStatus
  case object esriJobCancelling extends GPJobStatus
  case object esriJobCancelled extends GPJobStatus
}

/**
  * Case class: GPJob
  * Purpose: Simple data structure representing a GP job with its status and messages
  */
case class GPJob(jobId: String, jobStatus: GPJobStatus, messages: Seq[GPMessage] = Seq[GPMessage]())

object GPJob{
  implicit val format: Format[GPJob] = Jsonx.formatCaseClass[GPJob]
}

/**
  * Case class: GPMessage
  * Purpose: Error or info message of a GP job
  */
case class GPMessage(`type`: String, description: String)

object GPMessage{
  implicit val format: Format[GPMessage] = Json.format[GPMessage]
}

/**
  * Case class: GPResultRaw
  * Purpose: Raw GP result parameter, convertible to a DefaultStepOutput
  */
case class GPResultRaw(paramName: String, dataType: String, value: JsLookupResult) {
  /**
   * Each parameter defaults to the matching field, so a caller can override just one, such as the
   * name. The output value is None when the lookup is undefined or when a GPString value is not a
   * JSON string.
   */
  def asDefaultStepOutput(paramName: String = paramName, dataType: String = dataType, value: JsLookupResult = value): DefaultStepOutput = {
    // GPString values are read as plain strings, other types are kept as their JSON text
    val maybeStr = if (dataType == "GPString") value.validate[String].asOpt else value.toOption.map(_.toString)
    DefaultStepOutput(maybeStr, Some(paramName), Some(dataType))
  }
}
