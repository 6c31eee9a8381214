/*
 * Models a hold placed on a job step: who set it and when, plus an optional scheduled release,
 * release details, and a dependency on another job or step. The companion gives two JSON forms.
 * restWrites writes dates through DateHelpers. The implicit format writes dates as epoch millis
 * and wraps the result in the workflow custom naming. getHoldType sorts a hold into one of three
 * kinds from which optional fields are set.
 */
package esri.workflow.models.rest

import java.time.ZonedDateTime

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import esri.workflow.da.featureLayer.{StandardHitReader, StandardIndexable}
import esri.workflow.exceptions.InvalidArgumentException
import esri.workflow.utils.{DateHelpers, WorkflowCustomNaming}
import play.api.Logger
import play.api.libs.json._

case class Hold(jobId: String,
                stepId: String,
                holdId: String,
                setBy: String,
                setDate: ZonedDateTime,
                scheduledRelease: Option[ZonedDateTime]=None,
                releasedBy: Option[String]=None,
                releasedDate: Option[ZonedDateTime]=None,
                dependentJobId: Option[String]=None,
                dependentStepId: Option[String]=None)
object Hold {
  val logger = Logger(this.getClass)

  val restWrites: Writes[Hold] = {
    // REST output writes dates with the shared DateHelpers writer instead of epoch millis
    implicit val dateWriter: Writes[ZonedDateTime] = DateHelpers.dateWriter
    Jsonx.formatCaseClass[Hold]
  }

  /**
   * This implicit is picked up by the format below, but not by restWrites, whose local implicit
   * shadows it.
   */
  implicit val dateWriter: Writes[ZonedDateTime] = Writes.ZonedDateTimeEpochMilliWrites

  implicit val format: Format[Hold] = WorkflowCustomNaming.workflowCustomFormat(Jsonx.formatCaseClass[Hold])

  /**
   * The order of cases matters. A hold with both a scheduled release and a dependent job is
   * Scheduled. A hold with only dependentStepId set matches no earlier case and throws.
   */
  def getHoldType(hold: Hold): HoldType = hold match {
    case h if h.scheduledRelease.isDefined => HoldType.Scheduled
    case h if h.scheduledRelease.isEmpty && h.dependentJobId.isEmpty && h.dependentStepId.isEmpty => HoldType.Manual
    case h if h.dependentJobId.isDefined => HoldType.Dependency
    case h =>
      logger.error(s"Could not identify the hold type from the hold: $h")
      throw InvalidArgumentException(s"Could not determine the hold type from the passed in hold data: $h.")
  }

  implicit object HoldIndexable extends StandardIndexable[Hold]

  implicit object HoldHitReader extends StandardHitReader[Hold]
}
