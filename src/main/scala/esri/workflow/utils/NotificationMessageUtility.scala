/*
 * Resolves Arcade expressions inside step-info-required notification messages. Each known message
 * subtype has its prompt-like field run through the Arcade parser, with the user, job, latest
 * progress records, step and diagram as context; unknown subtypes pass through unchanged. Help
 * text is then decoded by the sanitizer, parsed the same way and written back through
 * withHelpText.
 */
package esri.workflow.utils

import com.google.inject.Inject
import esri.workflow.actors._
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.models.arcade.ArcadeParser
import esri.workflow.models.da.diagram.Diagram
import esri.workflow.models.da.DataStoreJob
import esri.workflow.models.portal.User
import esri.workflow.utils.security.SanitizeUtil
import play.api.Logger

class NotificationMessageUtility @Inject()(arcadeParser: ArcadeParser, sanitizeUtil: SanitizeUtil) {
  
  private val logger = Logger(this.getClass)
  
  def processStepInfoRequiredArcade(msg: StepInfoRequiredMessage, user: User, dataStoreJob: DataStoreJob, latestJobProgressRecords: LatestJobProgressRecords, stepId: String, diagram: Diagram)(implicit ctx: RequestContext): StepInfoRequiredMessage = {
    def parsePromptText(prompt: String): String = {
      // Text that the parser gives no result for is kept as written, so a failed expression leaves
      // the original prompt rather than failing the message.
      arcadeParser.parseStrict(ctx, user, Some(dataStoreJob), latestJobProgressRecords, Some(stepId), Some(diagram))(prompt).getOrElse(prompt)
    }
    
    val updatedPromptMsg = msg match {
      case msg: ProGPStepInfoRequiredNotificationMessage =>
        // The optional userPrompt is parsed only when present; None returns the same message.
        msg.userPrompt match {
          case Some(value) => msg.copy(userPrompt = Some(parsePromptText(value)))
          case None => msg
        }
      case msg: ManualStepInfoRequiredNotificationMessage =>
        msg.userPrompt match {
          case Some(value) => msg.copy(userPrompt = Some(parsePromptText(value)))
          case None => msg
        }
      case msg: DefineLocationStepInfoRequiredNotificationMessage => msg.copy(prompt = parsePromptText(msg.prompt))
      case msg: UpdateJobPropertiesStepInfoRequiredNotificationMessage => msg.copy(prompt = parsePromptText(msg.prompt))
      case msg: UpdateJobRelatedPropertiesStepInfoRequiredNotificationMessage => msg.copy(prompt = parsePromptText(msg.prompt))
      case msg: QuestionStepInfoRequiredNotificationMessage => msg.copy(question = parsePromptText(msg.question))
      case msg: AttachmentStepInfoRequiredNotificationMessage => msg.copy(userPrompt = parsePromptText(msg.userPrompt))
      case _ => msg
    }
    
    val updatedHelpText = updatedPromptMsg.helpText.map { helpText =>
      logger.debug(s"Encoded step help text: $helpText")
      // The debug lines suggest help text arrives encoded, so it is decoded before parsing, and
      // both the encoded and the parsed forms are logged.
      val decodedStepHelp = sanitizeUtil.safeDecode(helpText)
      
      val arcadeParsedStepHelp = parsePromptText(decodedStepHelp)
      logger.debug(s"Parsed step help message: $arcadeParsedStepHelp")
      arcadeParsedStepHelp
    }
    
    // This runs for every subtype, including the catch-all, so help text is parsed even when no
    // prompt field was.
    updatedPromptMsg.withHelpText(updatedHelpText)
  }
  
}
