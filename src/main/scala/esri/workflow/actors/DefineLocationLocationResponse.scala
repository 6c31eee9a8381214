/*
 * Carries one job step's result, with a failure flag and optional location, plus its Play JSON
 * format.
 */
package esri.workflow.actors

import play.api.libs.json._
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder

case class DefineLocationLocationResponse(jobId: String, stepId: String, failed: Boolean, location: Option[String]) extends StepResponseMessage 
/**
 * Jsonx builds the Format from the case class fields, so renaming a field changes its JSON key.
 */
object DefineLocationLocationResponse {implicit val format: Format[DefineLocationLocationResponse] = Jsonx.formatCaseClass[DefineLocationLocationResponse] }
