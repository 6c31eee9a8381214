package esri.workflow.models

package object rest {
  /**
   * Step and job ids are plain id strings.
   */
  type StepId = String
  type JobId = String

  /**
   * A property value to add or edit, as ExtPropertiesUtils takes them.
   */
  type AddEditProperty = PropertyField
}
