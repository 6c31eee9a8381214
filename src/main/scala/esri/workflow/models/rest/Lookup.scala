/*
 * Holds a lookup name and integer value parsed from JSON, and converts it to a DataStoreLookup
 * once a lookup type is given.
 */
package esri.workflow.models.rest

import ai.x.play.json.Encoders.encoder
import esri.workflow.models.da.DataStoreLookup
import play.api.libs.json._

case class Lookup(
                lookupName: String,
                value: Int
                ){
  /**
   * The lookup type comes from the caller.
   */
  def asDataStoreLookup(lookupType: String): DataStoreLookup = {
    new DataStoreLookup(
      lookupType = lookupType,
      lookupName = lookupName,
      value = value
    )
  }
}

object Lookup{
  /**
   * Maps lookupName and value as JSON fields.
   */
  implicit val format: Format[Lookup] = ai.x.play.json.Jsonx.formatCaseClass[Lookup]
}
