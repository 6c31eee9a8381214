package esri.workflow.exceptions

import com.esri.arcgis.arcade.ArcadeException

/**
  * Raised when an Arcade expression has no return value. This differs from the `undefined` JavaScript error, in that,
  * the client did not explicitly return `undefined`, so we don't know what they wanted.
  *
  */
case class ArcadeNoValueException(msg:String)
  extends ArcadeException(msg)
