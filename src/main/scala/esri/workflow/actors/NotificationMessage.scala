/*
 * Serializes any NotificationMessage to JSON by matching its runtime class and delegating to that
 * class's companion serializer. The marker trait has no members of its own. Because this implicit
 * sits in the trait's companion, Scala finds it through implicit scope wherever a
 * NotificationMessage is written, for example by Json.toJson, without an import.
 */
package esri.workflow.actors

import play.api.libs.json._

// scalastyle:off number.of.types
// scalastyle:off number.of.methods

trait NotificationMessage
object NotificationMessage {
  /**
   * Cases are tried from top to bottom, so a type that extends another listed type must stay above
   * it. A NotificationMessage of an unlisted class throws a MatchError when written, since this
   * function has no fallback case.
   */
  implicit def writes: Writes[NotificationMessage] = Writes {
    case j: JobNotificationMessage => JobNotificationMessage.format.writes(j)
    case j: StepNotificationMessage => StepNotificationMessage.format.writes(j)
    case j: StartStepNotificationMessage => StartStepNotificationMessage.format.writes(j)
    case j: FinishStepNotificationMessage => FinishStepNotificationMessage.format.writes(j)
    case j: StepProgressNotificationMessage => StepProgressNotificationMessage.format.writes(j)
    case j: StepHeldNotificationMessage => StepHeldNotificationMessage.format.writes(j)
    case j: StepMessageNotificationMessage => StepMessageNotificationMessage.format.writes(j)
    case j: ReassignedStepNotificationMessage => ReassignedStepNotificationMessage.format.writes(j)
    // This case, like JsonMessage below, delegates to a companion writes member rather than
    // format.
    case j: JobStateNotificationMessage => JobStateNotificationMessage.writes.writes(j)
    case j: QuestionStepInfoRequiredNotificationMessage =>
      QuestionStepInfoRequiredNotificationMessage.format.writes(j)
    case j: UpdateJobRelatedPropertiesStepInfoRequiredNotificationMessage =>
      UpdateJobRelatedPropertiesStepInfoRequiredNotificationMessage.format.writes(j)

    case j: UpdateJobPropertiesStepInfoRequiredNotificationMessage =>
      UpdateJobPropertiesStepInfoRequiredNotificationMessage.format.writes(j)

    case j: ManualStepInfoRequiredNotificationMessage =>
      ManualStepInfoRequiredNotificationMessage.format.writes(j)

    case j: ExecuteGPStepInfoRequiredNotificationMessage =>
      ExecuteGPStepInfoRequiredNotificationMessage.format.writes(j)

    case j: OpenAppStepInfoRequiredNotificationMessage =>
      OpenAppStepInfoRequiredNotificationMessage.format.writes(j)

    case j: ProMappingStepInfoRequiredNotificationMessage =>
      ProMappingStepInfoRequiredNotificationMessage.format.writes(j)

    case j: ProGPStepInfoRequiredNotificationMessage =>
      ProGPStepInfoRequiredNotificationMessage.format.writes(j)

    case j: DefineLocationStepInfoRequiredNotificationMessage =>
      DefineLocationStepInfoRequiredNotificationMessage.format.writes(j)
    case j: AttachmentStepInfoRequiredNotificationMessage =>
      AttachmentStepInfoRequiredNotificationMessage.format.writes(j)
    case j: Survey123StepInfoRequiredNotificationMessage =>
      Survey123StepInfoRequiredNotificationMessage.format.writes(j)

    // The two generic message types come last. A new NotificationMessage class needs its own case
    // added here, or writing it fails.
    case j: StringMessage => StringMessage.format.writes(j)
    case j: JsonMessage => JsonMessage.writes.writes(j)
  }
}
