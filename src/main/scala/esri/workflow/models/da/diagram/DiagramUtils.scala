package esri.workflow.models.da.diagram

import esri.workflow.utils.security.SanitizeUtil
import javax.inject.Inject
import play.api.Logger
import play.api.libs.json.{JsObject, JsString}
import esri.workflow.models.rest.diagram.Step

object DiagramUtils {

  /**
   * Return the ID and name of the first step in a diagram.  Since it is not tied to any paths, we can find all steps
   * that are tied to any paths and then find the step in the set not tied to a path.
   * @param steps
   */
  def getFirstStepInfo(steps: Set[Step]): (String, String) = {
    // Falls back to a pair of empty strings when there is no unique first step.
    getFirstStep(steps).map(s => (s.id, s.name)).getOrElse(("", ""))
  }

  def getFirstStep(steps: Set[Step]): Option[Step] = {
    if (steps.isEmpty) None

    val paths = for {
      s <- steps
      p <- s.paths
    } yield {
      p.nextStep
    }

    // The first step is the only one that no path's nextStep points to. For A→B and B→C that is A.
    // Zero or several such steps give None.
    val head = steps.filterNot(step => paths.contains(step.id)).toSeq
    if (head.length == 1) {
      head.headOption
    } else {
      None
    }
  }

  def findStep(steps: Set[Step], stepId: String) = steps.find(step => step.id == stepId)

  def stepIdEquals(step1: String, step2: String) = step1.equals(step2)

}

import play.api.libs.json._
import play.api.libs.functional.syntax._

/**
 * Sanitizes the text held in diagram steps.
 */
class DiagramUtils @Inject()(sanitizeUtil: SanitizeUtil) {

  private val logger = Logger(this.getClass)

  def safeEncodeSteps(steps: Set[Step]): Set[Step] = {
    val sanitizedSteps = sanitizeSteps(steps)(text => sanitizeUtil.safeEncode(text))
    logger.trace(s"Safe encoded steps $sanitizedSteps")
    sanitizedSteps
  }

  def safeDecodeSteps(steps: Set[Step]): Set[Step] = {
    val sanitizedSteps = sanitizeSteps(steps)(text => sanitizeUtil.safeDecode(text))
    logger.trace(s"Safe decoded steps $sanitizedSteps")
    sanitizedSteps
  }

  /**
   * Sanitize the helpText and the body of email actions.
   */
  private def sanitizeSteps(steps: Set[Step])(sanitize: (String) => String): Set[Step] = {
    if (steps.isEmpty) {
      steps
    } else {
      for (step <- steps) yield {
        val updatedHelpText = for (helpText <- step.helpText) yield {
          logger.trace(s"Sanitizing helpText: $helpText")
          sanitize(helpText)
        }

        // Only Email actions that have args are touched. The args must be a JSON object, because
        // as[JsObject] throws otherwise.
        val action = if (step.action.actionType.equalsIgnoreCase("Email") && step.action.args.isDefined) {
          val emailArgs = step.action.args.get.as[JsObject]
          logger.trace(s"Sanitizing emailArgs: $emailArgs")
          val maybeBodyText = (emailArgs \ "body").asOpt[String]

          maybeBodyText.map(bodyText => {
            logger.trace(s"Sanitizing email body: $bodyText")
            val sanitizedText = sanitize(bodyText)
            logger.trace(s"Sanitized email body: $sanitizedText")
            // Adding "body" replaces the old value and leaves all other email args unchanged.
            val updatedEmailArgs = emailArgs + ("body", JsString(sanitizedText))
            logger.trace(s"Sanitized emailArgs: $updatedEmailArgs")
            step.action.copy(args = Some(updatedEmailArgs))
          }).getOrElse(step.action)
        } else step.action

        // A step with no helpText keeps None. The same sanitize function is applied to the help
        // text and the email body.
        step.copy(action = action, helpText = updatedHelpText)
      }
    }
  }

}
