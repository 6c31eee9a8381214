/*
 * Carries a success flag and whether an advanced license is present, with a Play macro-derived
 * JSON format that maps both booleans to JSON fields of the same names.
 */
package esri.workflow.models.rest

//------------------------------------------------------------------------------
//
//  Companion objects
//
//------------------------------------------------------------------------------

import play.api.libs.json.Json

object Status {
  implicit val format = Json.format[Status]
}

//------------------------------------------------------------------------------
//
//  Classes
//
//------------------------------------------------------------------------------

case class Status(success: Boolean,
                  hasAdvancedLicense: Boolean)
