/*
 * Records who a job's current step is assigned to, with that step's name and id. Every field
 * defaults to empty or Unassigned.
 */
package esri.workflow.models.da

import esri.workflow.models.rest.AssignedType

case class DataStoreCurrentStep(
                                 assignedTo: Option[String] = None,
                                 assignedType: AssignedType = AssignedType.Unassigned,
                                 currentStepName: Option[String] = None,
                                 currentStepId: Option[String] = None
                               )
