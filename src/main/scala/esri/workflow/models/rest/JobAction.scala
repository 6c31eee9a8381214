/*
 * Defines the JSON shapes of a job-action request and its reply, using Play JSON and enumeratum.
 * The request names an action type, with optional step ids, a hold release time and a dependent
 * job or step. The reply gives a success flag and one status per step. Enum values are written as
 * their case object names, such as "ReleaseHold".
 */
package esri.workflow.models.rest

import java.time.ZonedDateTime

import enumeratum._
import play.api.libs.json._
import play.api.libs.json.Reads._
import play.api.libs.functional.syntax._

/**
 * The backticked field uses the JSON key "type". Optional fields that are missing or null are read
 * as None.
 */
case class JobActionBody(`type`: JobActionType, stepIds: Option[Seq[String]], holdScheduledRelease: Option[ZonedDateTime],
                         dependentJobId: Option[String] = None, dependentStepId: Option[String] = None)

object JobActionBody {

  /**
   * The macro needs an implicit JobActionType format, which PlayJsonEnum supplies from that
   * companion.
   */
  implicit val format: Format[JobActionBody] = Json.format[JobActionBody]

}

case class JobActionResponse(success: Boolean, stepResponses: Seq[JobActionStepResponse])

object JobActionResponse {

  /**
   * Takes the JobActionStepResponse format from its companion, so each element of stepResponses
   * becomes a JSON object.
   */
  implicit val format: Format[JobActionResponse] = Json.format[JobActionResponse]

}

sealed trait JobActionType extends EnumEntry

object JobActionType extends Enum[JobActionType] with PlayJsonEnum[JobActionType] {

  /**
   * findValues collects every case object below in declaration order. An undeclared name in
   * incoming JSON fails with a JsError.
   */
  val values: scala.collection.immutable.IndexedSeq[JobActionType] = findValues

  case object Finish extends JobActionType

  case object Run extends JobActionType

  case object Stop extends JobActionType

  case object SetCurrentStep extends JobActionType

  case object Hold extends JobActionType

  case object ReleaseHold extends JobActionType

  case object RefreshStatus extends JobActionType

}

case class JobActionStepResponse(stepId: String, status: JobActionStepStatus, statusDescription: String)

object JobActionStepResponse {

  implicit val format: Format[JobActionStepResponse] = Json.format[JobActionStepResponse]

}

sealed trait JobActionStepStatus extends EnumEntry

object JobActionStepStatus extends Enum[JobActionStepStatus] with PlayJsonEnum[JobActionStepStatus] {

  /**
   * Statuses are written by name, for example "StepNotAuto", and reading rejects any name not
   * declared here.
   */
  val values: scala.collection.immutable.IndexedSeq[JobActionStepStatus] = findValues

  case object Success extends JobActionStepStatus

  case object NoStartedStep extends JobActionStepStatus

  case object NoActiveStep extends JobActionStepStatus

  case object AlreadyExecuting extends JobActionStepStatus

  case object AssignedToDifferentUser extends JobActionStepStatus

  case object JobClosed extends JobActionStepStatus

  case object StepNotCurrent extends JobActionStepStatus

  case object NoMatchingPaths extends JobActionStepStatus

  case object NotRunning extends JobActionStepStatus

  case object WaitingForInfo extends JobActionStepStatus

  case object Held extends JobActionStepStatus

  case object NotHeld extends JobActionStepStatus

  case object StepNotInDiagram extends JobActionStepStatus

  case object StepNotAuto extends JobActionStepStatus

}
