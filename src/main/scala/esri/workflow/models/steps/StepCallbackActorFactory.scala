/*
 * Creates a StepCallbackActor for the given executor as a top-level actor in the system.
 */
package esri.workflow.models.steps

import akka.actor.ActorSystem
import esri.workflow.models.JobActionExecutor

class StepCallbackActorFactory() {
  def apply(system: ActorSystem, jobActionExecutor: JobActionExecutor) = system.actorOf(akka.actor.Props(new StepCallbackActor(jobActionExecutor)))
}
