package esri.workflow.models.steps

/**
 * Plain string codes, so changing one changes every value stored with it.
 */
object StepReturnValue {

  /**
   * Return value indicating step failed
   */
  val STEP_FAILED = "F000001"

  /**
   * Return value indicating step succeeded
   */
  val STEP_SUCCESS = "S000001"

}
