/*
 * Registers the workflow's actors through Play's Akka-Guice support. Each bindActor call creates
 * one actor under the given name and binds its ActorRef, so it can be injected with a matching
 * @Named annotation. JobStateActor is exposed through a factory instead. The name strings are the
 * contract with the injection sites, so renaming one here means changing the matching annotation
 * as well.
 */
package esri.workflow.utils.inject

import play.api.libs.concurrent.AkkaGuiceSupport
import com.google.inject.AbstractModule
import esri.workflow.actors._
import esri.workflow.models.portal.PortalJobChecker
import esri.workflow.models.steps._
import esri.workflow.models.steps.dataQualityRules.DataQualityRulesStep
import esri.workflow.models.steps.executeGP.ExecuteGPStep
import esri.workflow.models.steps.manual.ManualStep

class ActorInjectionModule extends AbstractModule with AkkaGuiceSupport {

  override def configure(): Unit = {
    bindActor[NotificationActor]("notificationActor")
    bindActor[PortalJobChecker]("portalJobChecker")
    bindActor[ManualStep]("manualStepActor")
    bindActor[ExecuteGPStep]("executeGPStepActor")
    bindActor[CleanupStep]("cleanupStepActor")
    bindActor[SendEmailStep]("sendEmailStepActor")
    bindActor[CreateJobStep]("createJobStepActor")
    bindActor[CreateVersionStep]("createVersionStepActor")
    bindActor[QuestionStep]("questionStepActor")
    bindActor[OpenAppStep]("openAppStepActor")
    bindActor[ProMappingStep]("proMappingStepActor")
    bindActor[DefineLocationStep]("defineLocationStepActor")
    bindActor[UpdateJobRelatedPropertiesStep]("updateJobRelatedPropertiesStepActor")
    bindActor[UpdateJobPropertiesStep]("updateJobPropertiesStepActor")
    bindActor[AttachmentStep]("attachmentStepActor")
    bindActor[DataQualityRulesStep]("dataQualityRulesStepActor")
    bindActor[JobHistoryActor]("jobHistoryActor")
    // This registers no named top-level actor; the factory lets parent actors create JobStateActor
    // children with injected dependencies.
    bindActorFactory[JobStateActor, JobStateActor.Factory]
    bindActor[EmailServerActor]("emailServerActor")
    bindActor[Survey123Step]("survey123StepActor")
    bindActor[ExecuteProGPStep]("executeProGPStepActor")
    bindActor[DependencyManagerActor]("dependencyManagerActor")
    bindActor[ExecuteWebRequestStep]("webRequestStepActor")
  }

}
