/*
 * Resolves a step's action type to the Akka actor that runs it: the type is mapped to a binding
 * name, and Play's injector is asked for the ActorRef bound under that named qualifier. An unknown
 * type raises InvalidDiagramException.
 */
package esri.workflow.models.steps

import akka.actor.ActorRef
import com.google.inject.name.Names
import esri.workflow.WorkflowConstants.StepTypes
import esri.workflow.exceptions.InvalidDiagramException
import esri.workflow.utils.CaseInsensitiveOrdered
import javax.inject.{Inject, Singleton}
import play.api.inject.{BindingKey, Injector, QualifierInstance}
import scala.collection.immutable.TreeMap

@Singleton
class StepFactory @Inject()(injector: Injector) {

  /**
   * Keys compare through CaseInsensitiveOrdered rather than String equality, so a lookup hits any
   * key that ordering treats as equal to the given type.
   */
  private val actorNameMap = TreeMap(
    StepTypes.Manual -> "manualStepActor",
    StepTypes.GPService -> "executeGPStepActor",
    StepTypes.Question -> "questionStepActor",
    StepTypes.OpenApp -> "openAppStepActor",
    StepTypes.ProMappingAndTask -> "proMappingStepActor",
    StepTypes.DefineLocation -> "defineLocationStepActor",
    StepTypes.CreateJob -> "createJobStepActor",
    StepTypes.CreateVersion -> "createVersionStepActor",
    StepTypes.Cleanup -> "cleanupStepActor",
    StepTypes.Email -> "sendEmailStepActor",
    StepTypes.JobProperties -> "updateJobPropertiesStepActor",
    StepTypes.JobProperties1M -> "updateJobRelatedPropertiesStepActor",
    StepTypes.Attachment -> "attachmentStepActor",
    StepTypes.Survey -> "survey123StepActor",
    StepTypes.ProGPTool -> "executeProGPStepActor",
    StepTypes.DataQualityRules -> "dataQualityRulesStepActor",
    StepTypes.WebRequest -> "webRequestStepActor"
  )(CaseInsensitiveOrdered)

  def getStepActor(actionType: String): ActorRef = {
    // A type absent from the map reaches getOrElse and throws, with the offending type in the
    // message.
    actorNameMap.get(actionType).map { actorName =>
      // The injector is asked on every call, so an ActorRef must be bound with a matching
      // Names.named qualifier for each mapped name.
      injector.instanceOf(new BindingKey(classOf[ActorRef], Some(QualifierInstance(Names.named(actorName)))))
    }.getOrElse(throw new InvalidDiagramException(s"Invalid step actionType = $actionType"))
  }
}
