// Stand-in for the exceptions of com.esri.arcgis.arcade: ArcadeException (an expression that cannot
// be read or evaluated) and ScriptTimeoutException (an evaluation that ran out of time).
package com.esri.arcgis.arcade

class ArcadeException(message: String) extends RuntimeException(message)

class ScriptTimeoutException(timeoutMillis: Int)
  extends ArcadeException(s"The expression did not finish within $timeoutMillis ms")
