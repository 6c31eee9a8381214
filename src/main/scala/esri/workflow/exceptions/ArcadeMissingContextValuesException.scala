package esri.workflow.exceptions

import com.esri.arcgis.arcade.ArcadeException

/**
  * An expression was configured with an Arcade profile, but, the evaluation context did not provide the parts needed
  * for the underlying profile. This is different than when an Arcade profile asks for an undefined symbol.
  *
  */
case class ArcadeMissingContextValuesException(msg:String)
  extends ArcadeException(msg)
