package esri.workflow.models

package object steps {
  /**
   * The set of actions allowed on a running step, as AllowedAction defines it.
   */
  type AllowedActionSet = AllowedAction.AllowedActions
  val AllowedStepActions: AllowedAction.type = AllowedAction
}
